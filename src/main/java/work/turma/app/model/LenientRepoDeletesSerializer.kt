package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * `List<RepoDeleteInfo>?` that keeps "not sent" apart: a value that is not an array (an agent
 * without repo deletes) decodes to null, an array to its readable records.
 */
object LenientRepoDeletesSerializer : KSerializer<List<RepoDeleteInfo>?> {
    private val list = ListSerializer(RepoDeleteInfo.serializer())

    override val descriptor: SerialDescriptor = list.nullable.descriptor

    override fun deserialize(decoder: Decoder): List<RepoDeleteInfo>? {
        val jsonArray = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonArray ?: return null
        return jsonArray.mapNotNull {
            runCatching { turmaJson.decodeFromJsonElement(RepoDeleteInfo.serializer(), it) }.getOrNull()
        }
    }

    override fun serialize(encoder: Encoder, value: List<RepoDeleteInfo>?) =
        encoder.encodeNullableSerializableValue(list, value)
}
