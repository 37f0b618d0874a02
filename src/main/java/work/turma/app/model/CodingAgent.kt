package work.turma.app.model

import kotlinx.serialization.Serializable

/** The host's coding agent: its name (blank for Claude Code) and version. */
@Serializable
data class CodingAgent(
    val name: String = "",
    val version: String = "",
)
