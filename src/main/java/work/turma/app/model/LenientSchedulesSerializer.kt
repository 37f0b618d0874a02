package work.turma.app.model

/** Per-site DailyBriefSchedules; an unreadable site is dropped on its own. */
object LenientSchedulesSerializer : LenientSiteMapSerializer<DailyBriefSchedule>(
    encode = { turmaJson.encodeToJsonElement(DailyBriefSchedule.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(DailyBriefSchedule.serializer(), v) },
)
