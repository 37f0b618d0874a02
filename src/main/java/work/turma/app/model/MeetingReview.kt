package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Review record attached to a meeting. Every field has a default, so missing
 * fields decode to their defaults.
 */
@Serializable
data class MeetingReview(
    val state: String = "",
    val at: Long = 0L,
    val project: String = "",
    val issueType: String = "",
    val edited: Boolean = false,
    val key: String = "",
    val url: String = "",
    val error: String = "",
    val start: Boolean = false,
    val session: String = "",
    val sessionError: String = "",
    val maybeCreated: Boolean = false
)
