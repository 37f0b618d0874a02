package work.turma.app.model

/**
 * The hub's holiday list; an unreadable holiday is dropped on its own.
 */
object LenientHolidaysSerializer : LenientListSerializer<Holiday>(Holiday.serializer())
