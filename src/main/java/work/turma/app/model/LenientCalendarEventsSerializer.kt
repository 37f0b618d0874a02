package work.turma.app.model

/**
 * Sets cleanText = true, unlike the attendee and capture serializers.
 */
object LenientCalendarEventsSerializer :
    LenientListSerializer<CalendarEvent>(CalendarEvent.serializer(), cleanText = true)
