package work.turma.app.model

/** Per-site MeetingLabels; an unreadable site is dropped on its own. */
object LenientMeetingLabelsSerializer : LenientSiteMapSerializer<MeetingLabel>(
    encode = { turmaJson.encodeToJsonElement(MeetingLabel.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(MeetingLabel.serializer(), v) },
)
