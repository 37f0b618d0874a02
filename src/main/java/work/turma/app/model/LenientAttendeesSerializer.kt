package work.turma.app.model

/**
 * Uses the default cleanText, unlike the calendar event and host serializers.
 */
object LenientAttendeesSerializer : LenientListSerializer<CalendarAttendee>(CalendarAttendee.serializer())
