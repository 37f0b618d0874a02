package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Plain text of a turn, tagged "text"; [truncated] marks text that was cut short. */
@Serializable
@SerialName("text")
data class TextBlock(
    val text: String = "",
    val truncated: Boolean = false,
) : Block()
