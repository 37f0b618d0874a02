package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A tool call, tagged "tool_use"; [input] keeps whatever JSON the tool was called with. */
@Serializable
@SerialName("tool_use")
data class ToolUseBlock(
    val id: String = "",
    val name: String = "",
    val input: JsonElement? = null,
    val truncated: Boolean = false,
) : Block()
