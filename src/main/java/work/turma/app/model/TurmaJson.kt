package work.turma.app.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

// the shared Json config. explicitNulls=false drops null keys; the sealed
// Block hierarchy uses a "t" class discriminator. unknown
// block subtypes fall through to UnknownBlock rather than throwing.
val turmaJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    // A null for a non-null field with a default, such as TurnStatus.verb, decodes as that default
    // ("") instead of failing.
    coerceInputValues = true
    classDiscriminator = "t"
    serializersModule = SerializersModule {
        polymorphic(Block::class) {
            subclass(TextBlock::class, TextBlock.serializer())
            subclass(ThinkingBlock::class, ThinkingBlock.serializer())
            subclass(ToolUseBlock::class, ToolUseBlock.serializer())
            subclass(ToolResultBlock::class, ToolResultBlock.serializer())
            subclass(TaskNotificationBlock::class, TaskNotificationBlock.serializer())
            subclass(CommandBlock::class, CommandBlock.serializer())
            subclass(CommandOutputBlock::class, CommandOutputBlock.serializer())
            subclass(PrLinkBlock::class, PrLinkBlock.serializer())
            // Registered so an UnknownBlock can also be encoded, written with "t" set to
            // "__unknown".
            subclass(UnknownBlock::class, UnknownBlock.serializer())
            defaultDeserializer { UnknownBlock.serializer() }
        }
    }
}
