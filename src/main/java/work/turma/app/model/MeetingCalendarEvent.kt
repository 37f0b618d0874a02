/*
 * Describes one meeting entry as a serializable value that pairs string start and end fields with
 * nullable Long counterparts.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any key missing.
 */
@Serializable
data class MeetingCalendarEvent(
    val host: String = "",
    val org: String = "",
    val subject: String = "",
    val start: String = "",
    val end: String = "",
    val startMs: Long? = null,
    val endMs: Long? = null,
    val canceled: Boolean = false,
    val moved: Boolean = false,
    val attendees: List<String> = emptyList(),
    val `private`: Boolean = false,
)
