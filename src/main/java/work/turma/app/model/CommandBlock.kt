package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A slash command with its args, tagged "command"; its output follows as [CommandOutputBlock]. */
@Serializable
@SerialName("command")
data class CommandBlock(
    val name: String = "",
    val args: String = "",
    val truncated: Boolean = false,
) : Block()
