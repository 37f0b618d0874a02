package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Thinking text block; the `type` discriminator "thinking" is the
 * `@SerialName` on this [Block] subclass. [truncated] marks text that
 * was cut short.
 */
@Serializable
@SerialName("thinking")
data class ThinkingBlock(
    val text: String = "",
    val truncated: Boolean = false,
) : Block()
