package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient element-by-element `List<String>` serializer: a non-string element is skipped rather
 * than failing the decode, so the remaining entries are kept.
 *
 * Elements are gated on `is JsonPrimitive && isString`: a quoted JSON string is kept, while a
 * non-string element (a bare `null`, a number, a boolean, an object or an array) is skipped.
 * A value that is not a JSON array decodes to an empty list.
 */
object LenientStringsSerializer : KSerializer<List<String>> {

    override val descriptor: SerialDescriptor =
        ListSerializer(JsonElement.serializer()).descriptor

    override fun serialize(encoder: Encoder, value: List<String>) {
        // Encode the whole list as one JSON array through the app's Json instance.
        // Only JSON encoding is supported.
        val jsonEncoder = encoder as JsonEncoder
        // Every element is written as a JSON string, so the output decodes again with nothing
        // skipped.
        jsonEncoder.encodeJsonElement(
            turmaJson.encodeToJsonElement(ListSerializer(String.serializer()), value),
        )
    }

    /**
     * The whole element is consumed before its type is checked, so the input moves past it even
     * when the fallback is used.
     */
    override fun deserialize(decoder: Decoder): List<String> {
        // A non-JSON decoder or a non-array value falls back to an empty list.
        val jsonArray = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonArray
            ?: return emptyList()
        // Example: ["a", 1, null, "1", true] yields ["a", "1"]. The number 1 is dropped rather
        // than turned into text, while the quoted "1" is kept.
        return jsonArray.mapNotNull { element ->
            // Keep string primitives only; every other element is skipped.
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        }
    }
}
