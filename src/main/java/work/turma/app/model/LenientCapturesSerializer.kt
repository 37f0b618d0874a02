package work.turma.app.model

/**
 * Uses the default cleanText, like the attendee serializer.
 */
object LenientCapturesSerializer :
    LenientListSerializer<CalendarCapture>(CalendarCapture.serializer())
