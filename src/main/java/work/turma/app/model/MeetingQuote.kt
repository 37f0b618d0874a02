package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * 회의에서 뽑은 "발화 원문" 한 줄.
 */
@Serializable
data class MeetingQuote(
    val speaker: String = "",
    val text: String = "",
    val atMs: Long = -1L,
)
