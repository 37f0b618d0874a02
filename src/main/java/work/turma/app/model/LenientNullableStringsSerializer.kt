package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * [LenientStringsSerializer] for a `List<String>?`: a value that is not an array decodes to null
 * (not sent), an array to its string elements.
 */
object LenientNullableStringsSerializer : KSerializer<List<String>?> {
    private val list = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor = list.nullable.descriptor

    override fun deserialize(decoder: Decoder): List<String>? {
        val jsonArray = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonArray ?: return null
        return turmaJson.decodeFromJsonElement(LenientStringsSerializer, jsonArray)
    }

    override fun serialize(encoder: Encoder, value: List<String>?) =
        encoder.encodeNullableSerializableValue(list, value)
}
