package work.turma.app.core

// One review-log entry: its text and tone.
data class ReviewLine(
    val text: String,
    val tone: ReviewTone,
    // the ticket this entry belongs to; "" when none.
    val ticketKey: String = "",
)
