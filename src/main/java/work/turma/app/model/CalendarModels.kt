/*
 * Strips invisible and control characters from calendar JSON text, walking objects and arrays
 * recursively and skipping values under identifier keys.
 */
package work.turma.app.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Tab (U+0009) and line feed (U+000A) fall between the first two ranges, so they are kept.
 */
private val CALENDAR_CONTROL = Regex("[\\u0000-\\u0008\\u000b-\\u001f\\u007f-\\u009f\\u200b-\\u200f\\u2028-\\u202e\\u2060-\\u2069\\ufeff]")

fun cleanCalendarText(s: String): String =
    if (s.contains(CALENDAR_CONTROL)) s.replace(CALENDAR_CONTROL, "") else s

// Values under these keys are identifiers and are kept unchanged.
private val CALENDAR_ID_KEYS = setOf(
    "host",
    "id",
    "seriesId",
    "org",
    "orgs",
    "matchOrg",
    "site",
    "meetingId",
    "calendarEventId",
)

/**
 * A value under an identifier key is not descended into, so a whole nested object or array there
 * stays unchanged; non-string primitives are returned as is.
 */
fun cleanCalendarJson(e: JsonElement): JsonElement =
    when (e) {
        is JsonObject -> JsonObject(e.mapValues { (key, child) ->
            if (key in CALENDAR_ID_KEYS) child else cleanCalendarJson(child)
        })
        is JsonArray -> JsonArray(e.map(::cleanCalendarJson))
        is JsonPrimitive -> if (e.isString) JsonPrimitive(cleanCalendarText(e.content)) else e
        else -> e
    }
