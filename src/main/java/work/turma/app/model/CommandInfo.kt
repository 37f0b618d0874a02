package work.turma.app.model

import kotlinx.serialization.Serializable

/** A slash command the host's agent offers. */
@Serializable
data class CommandInfo(
    val name: String = "",
    val description: String = "",
)
