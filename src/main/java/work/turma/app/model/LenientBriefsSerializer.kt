/*
 * Supplies LenientSiteMapSerializer with turmaJson encode and decode for lists of DailyBrief; a
 * value that is not a JSON array decodes to null.
 */
package work.turma.app.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray

object LenientBriefsSerializer : LenientSiteMapSerializer<List<DailyBrief>>(
    encode = { turmaJson.encodeToJsonElement(ListSerializer(DailyBrief.serializer()), it) },
    decode = { v ->
        (v as? JsonArray)?.mapNotNull {
            // Each brief is parsed on its own, so one that fails is dropped and the rest are kept.
            runCatching { turmaJson.decodeFromJsonElement(DailyBrief.serializer(), it) }.getOrNull()
        }
    },
)
