/*
 * Serializable result with a success flag, an optional meeting and error text, which default to
 * false, null and empty when absent.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingCalendarResponse(
    val ok: Boolean = false,
    val meeting: Meeting? = null,
    val error: String = ""
)
