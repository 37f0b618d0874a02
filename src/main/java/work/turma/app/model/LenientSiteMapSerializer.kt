package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/**
 * Tolerant `Map<String, T>` serializer for a `sites` object: an entry whose value cannot be
 * decoded is dropped on its own, and a value that is not a JSON object decodes to an empty map,
 * so decoding never throws.
 *
 * Entries whose value can be read still round-trip. Subclasses supply the per-value encode and
 * decode functions.
 */
abstract class LenientSiteMapSerializer<T : Any>(
    private val encode: (T) -> JsonElement,
    private val decode: (JsonElement) -> T?,
) : KSerializer<Map<String, T>> {

    /** Advertised as a `Map<String, JsonElement>`. */
    override val descriptor: SerialDescriptor =
        MapSerializer(String.serializer(), JsonElement.serializer()).descriptor

    override fun deserialize(decoder: Decoder): Map<String, T> {
        // A non-JSON decoder or a non-object value salvages to an empty map.
        val jsonObject = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonObject
            ?: return emptyMap()
        // mutableMapOf keeps insertion order, so surviving entries stay in their JSON order.
        val out = mutableMapOf<String, T>()
        // A null means decode threw or refused the value. Example:
        // {"a":ok,"b":bad,"c":ok} yields {a, c}.
        for ((key, value) in jsonObject) {
            // Per-entry granularity: one unreadable site costs itself, not the rest of the map.
            runCatching { decode(value) }.getOrNull()?.let { out[key] = it }
        }
        return out
    }

    override fun serialize(encoder: Encoder, value: Map<String, T>) {
        // Only JSON encoding is supported.
        val jsonEncoder = encoder as JsonEncoder
        // Encoding is not lenient: an exception from encode propagates. mapValues keeps the
        // keys and their order.
        jsonEncoder.encodeJsonElement(JsonObject(value.mapValues { encode(it.value) }))
    }
}
