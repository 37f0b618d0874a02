package work.turma.app.model

/**
 * Sets cleanText = true, like the calendar event serializer.
 */
object LenientCalendarHostsSerializer :
    LenientListSerializer<CalendarHost>(CalendarHost.serializer(), cleanText = true)
