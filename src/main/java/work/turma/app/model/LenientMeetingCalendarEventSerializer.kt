package work.turma.app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * A meeting's linked calendar event; a value that cannot be read decodes to null instead of
 * failing the whole meeting.
 */
object LenientMeetingCalendarEventSerializer : KSerializer<MeetingCalendarEvent?> {
    private val event = MeetingCalendarEvent.serializer()

    override val descriptor: SerialDescriptor = event.nullable.descriptor

    override fun deserialize(decoder: Decoder): MeetingCalendarEvent? {
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return null
        return runCatching { turmaJson.decodeFromJsonElement(event, element) }.getOrNull()
    }

    override fun serialize(encoder: Encoder, value: MeetingCalendarEvent?) =
        encoder.encodeNullableSerializableValue(event, value)
}
