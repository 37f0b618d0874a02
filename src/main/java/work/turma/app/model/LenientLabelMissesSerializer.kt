package work.turma.app.model

/** Per-site MeetingLabelMisss; an unreadable site is dropped on its own. */
object LenientLabelMissesSerializer : LenientSiteMapSerializer<MeetingLabelMiss>(
    encode = { turmaJson.encodeToJsonElement(MeetingLabelMiss.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(MeetingLabelMiss.serializer(), v) },
)
