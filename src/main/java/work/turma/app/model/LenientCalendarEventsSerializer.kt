package work.turma.app.model

/**
 * Sets callerIsListProp = true, unlike the attendee and capture serializers.
 */
object LenientCalendarEventsSerializer :
    LenientListSerializer<CalendarEvent>(CalendarEvent.serializer(), callerIsListProp = true)
