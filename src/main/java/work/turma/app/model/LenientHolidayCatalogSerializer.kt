/*
 * Plugs direct turmaJson HolidayCountry encode and decode into LenientSiteMapSerializer; decode
 * failures are not caught here.
 */
package work.turma.app.model

object LenientHolidayCatalogSerializer : LenientSiteMapSerializer<HolidayCountry>(
    encode = { turmaJson.encodeToJsonElement(HolidayCountry.serializer(), it) },
    decode = { v -> turmaJson.decodeFromJsonElement(HolidayCountry.serializer(), v) },
)
