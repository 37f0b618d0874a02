/*
 * Serializable attendee record whose missing keys decode as empty strings or "unknown".
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAttendee(
    val name: String = "",
    val email: String = "",
    val role: String = "unknown",
    val response: String = "unknown",
)
