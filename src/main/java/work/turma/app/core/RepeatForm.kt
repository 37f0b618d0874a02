package work.turma.app.core

import java.time.LocalDate

// Editable recurrence form.
data class RepeatForm(
    val kind: String = "none",
    val interval: String = "1",
    val unit: String = "week",
    val days: List<String> = emptyList(),
    val monthMode: String = "day",
    val monthDay: Int? = null,
    val nth: CalNth? = null,
    val end: String = "never",
    val until: LocalDate? = null,
    val count: String = "10",
)
