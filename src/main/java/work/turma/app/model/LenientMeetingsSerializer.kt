package work.turma.app.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray

/** Per-site meeting proposals; an unreadable meeting is dropped from its site's list. */
object LenientMeetingsSerializer : LenientSiteMapSerializer<List<Meeting>>(
    encode = { turmaJson.encodeToJsonElement(ListSerializer(Meeting.serializer()), it) },
    decode = { v ->
        (v as? JsonArray)?.mapNotNull {
            runCatching { turmaJson.decodeFromJsonElement(Meeting.serializer(), it) }.getOrNull()
        }
    },
)
