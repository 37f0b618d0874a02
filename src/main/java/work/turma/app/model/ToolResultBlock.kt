package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The result of the tool call [toolUseId], tagged "tool_result". [files] are the media the tool
 * sent along, with an optional [caption].
 */
@Serializable
@SerialName("tool_result")
data class ToolResultBlock(
    val toolUseId: String = "",
    val text: String = "",
    val isError: Boolean = false,
    val truncated: Boolean = false,
    val files: List<SendFile> = emptyList(),
    val caption: String = "",
) : Block()
