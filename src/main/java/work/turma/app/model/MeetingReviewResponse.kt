/*
 * Serializable review reply; absent fields decode as ok false, no meeting, empty error.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingReviewResponse(
    val ok: Boolean = false,
    val meeting: Meeting? = null,
    val error: String = "",
)
