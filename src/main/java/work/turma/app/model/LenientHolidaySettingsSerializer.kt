package work.turma.app.model

/** Per-site HolidaySettingss; an unreadable site is dropped on its own. */
object LenientHolidaySettingsSerializer : LenientSiteMapSerializer<HolidaySettings>(
    encode = { turmaJson.encodeToJsonElement(HolidaySettings.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(HolidaySettings.serializer(), v) },
)
