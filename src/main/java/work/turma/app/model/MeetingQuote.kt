package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One line quoted verbatim from a meeting.
 */
@Serializable
data class MeetingQuote(
    val speaker: String = "",
    val text: String = "",
    val atMs: Long = -1L,
)
