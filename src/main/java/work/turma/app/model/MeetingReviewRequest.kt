/*
 * Serializable meeting review request: action is required, and every other field defaults to null
 * when omitted.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingReviewRequest(
    val action: String,
    val title: String? = null,
    val description: String? = null,
    val project: String? = null,
    val issueType: String? = null,
    val start: Boolean? = null,
    val edited: Boolean? = null,
)
