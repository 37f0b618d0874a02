package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

/**
 * Lenient element-by-element `List<T>` serializer: an element that fails to decode is dropped on
 * its own, and a value that is not a JSON array decodes to an empty list.
 *
 * [cleanText] marks the answer's own list property: it scrubs the whole array once with
 * [cleanCalendarJson] before decoding, so the lists nested in its elements arrive clean and leave
 * the flag off.
 */
abstract class LenientListSerializer<T>(
    private val elem: KSerializer<T>,
    private val cleanText: Boolean = false,
) : KSerializer<List<T>> {

    override val descriptor: SerialDescriptor = ListSerializer(elem).descriptor

    override fun deserialize(decoder: Decoder): List<T> {
        val jsonArray = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonArray
            ?: return emptyList()
        val items = if (cleanText) cleanCalendarJson(jsonArray) as JsonArray else jsonArray
        return items.mapNotNull { runCatching { turmaJson.decodeFromJsonElement(elem, it) }.getOrNull() }
    }

    override fun serialize(encoder: Encoder, value: List<T>) {
        // Only JSON encoding is supported.
        (encoder as JsonEncoder).encodeJsonElement(turmaJson.encodeToJsonElement(ListSerializer(elem), value))
    }
}
