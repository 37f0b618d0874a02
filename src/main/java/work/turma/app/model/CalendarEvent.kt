/*
 * Holds one calendar event as a kotlinx-serializable data class in which every field has a
 * default, so JSON lacking a key still decodes. Four list fields are decoded through custom
 * lenient serializers. The getters at the end derive flags from these fields: they classify the
 * event by its exact `source` string and decide whether it may be edited.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One calendar event.
 *  Times are both the raw strings ([start]/[end]) and, when known,
 *  millis ([startMs]/[endMs]). */
@Serializable
data class CalendarEvent(
    val host: String = "",
    val org: String = "",
    val id: String = "",
    val source: String = "",
    val subject: String = "",
    val start: String = "",
    val end: String = "",
    val startMs: Long? = null,
    val endMs: Long? = null,
    val allDay: Boolean = false,
    val location: String = "",
    val organizer: String = "",
    val organizerEmail: String = "",
    val busy: String = "unknown",
    val myResponse: String = "unknown",
    val canceled: Boolean = false,
    val recurring: Boolean = false,
    @Serializable(with = LenientAttendeesSerializer::class)
    val attendees: List<CalendarAttendee> = emptyList(),
    val joinUrl: String = "",
    val seriesId: String = "",
    val body: String = "",
    @Serializable(with = LenientStringsSerializer::class)
    val categories: List<String> = emptyList(),
    val sensitivity: String = "",
    val reminderMinutes: Int? = null,
    val isOnlineMeeting: Boolean = false,
    val `private`: Boolean = false,
    val meeting: Boolean? = null,
    @Serializable(with = LenientCapturesSerializer::class)
    val meetings: List<CalendarCapture> = emptyList(),
    val matchOrg: String? = null,
    val site: String = "",
    val meetingId: String = "",
    val platform: String = "",
    @Serializable(with = LenientStringsSerializer::class)
    val participants: List<String> = emptyList(),
    val status: String = "",
    val summary: String = "",
    val tenirUrl: String = "",
    val ambiguous: Boolean = false,
    val calendarEventMissing: Boolean = false,
    val calendarEventId: String = "",
    val moved: Boolean = false,
    @Serializable(with = LenientNullableStringsSerializer::class)
    val orgs: List<String>? = null,
    val editable: Boolean? = null,
    val version: Long? = null,
    val timeZone: String = "",
    val recurrence: JsonElement? = null,
    val originalStart: String = "",
    val seriesStart: String = "",
    val outlook: JsonElement? = null,
    val sendInvites: Boolean = false,
    val responseRequested: Boolean = true,
    val allowForward: Boolean = true
) {
    // The comparison is exact and case-sensitive, so a source of "Tenir" gives false.
    val tenir: Boolean get() = source == "tenir"
    val turma: Boolean get() = source == "turma"
    // All four conditions must hold, and a null `editable` counts as false; for example, a "turma"
    // event with editable = true but version = null is not editable.
    val canEdit: Boolean get() = turma && editable == true && version != null && !`private`
    // A recurring "turma" event whose `seriesId` is empty is not treated as an occurrence of a
    // series.
    val turmaOccurrence: Boolean get() = turma && recurring && seriesId.isNotEmpty()
    /** Host and id joined by a NUL character. */
    val key: String get() = "$host\u0000$id"
}
