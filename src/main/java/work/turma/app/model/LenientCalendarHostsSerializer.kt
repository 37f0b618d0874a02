package work.turma.app.model

/**
 * Sets callerIsListProp = true, like the calendar event serializer.
 */
object LenientCalendarHostsSerializer :
    LenientListSerializer<CalendarHost>(CalendarHost.serializer(), callerIsListProp = true)
