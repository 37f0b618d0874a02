package work.turma.app.model

/**
 * Uses the default callerIsListProp, unlike the calendar event and host serializers.
 */
object LenientAttendeesSerializer : LenientListSerializer<CalendarAttendee>(CalendarAttendee.serializer())
