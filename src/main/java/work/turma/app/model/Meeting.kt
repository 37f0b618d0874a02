/*
 * Holds one meeting as a single kotlinx-serializable value, with its status, timing, participants,
 * items, summary and calendar-link fields.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field and fills in empty
 * strings, zero times, false flags, empty lists or null; readers cannot tell a missing field from
 * an empty one.
 */
@Serializable
data class Meeting(
    val meetingId: String = "",
    val status: String = "",
    val title: String = "",
    val platform: String = "",
    val startedAt: Long = 0,
    val endedAt: Long = 0,
    val tenirUrl: String = "",
    val participants: List<String> = emptyList(),
    val receivedAt: Long = 0,
    val model: String = "",
    val host: String = "",
    val generatedAt: Long = 0,
    val error: String = "",
    val items: List<MeetingItem> = emptyList(),
    val archivedAt: Long = 0,
    val daily: MeetingDaily? = null,
    val summary: String = "",
    val inferredTitle: String = "",
    val calendarEventId: String = "",
    val calendarBy: String = "",
    val calendarAmbiguous: Boolean = false,
    // Decoded with a lenient serializer rather than the generated one.
    @Serializable(with = LenientMeetingCalendarEventSerializer::class)
    val calendarEvent: MeetingCalendarEvent? = null,
    val calendarEventMissing: Boolean = false,
)
