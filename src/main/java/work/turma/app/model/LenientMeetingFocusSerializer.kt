package work.turma.app.model

/** Per-site MeetingFocus entries; an unreadable site is dropped on its own. */
object LenientMeetingFocusSerializer : LenientSiteMapSerializer<MeetingFocus>(
    encode = { turmaJson.encodeToJsonElement(MeetingFocus.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(MeetingFocus.serializer(), v) },
)
