package work.turma.app.model

/**
 * Uses the default callerIsListProp, like the attendee serializer.
 */
object LenientCapturesSerializer :
    LenientListSerializer<CalendarCapture>(CalendarCapture.serializer())
