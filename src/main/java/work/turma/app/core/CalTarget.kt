package work.turma.app.core

// What a resolved chip row can jump to: a meeting, or an event plus its site.
// "" = absent.
data class CalTarget(
    val startMs: Long,
    val site: String = "",
    val meetingId: String = "",
    val eventId: String = "",
)
