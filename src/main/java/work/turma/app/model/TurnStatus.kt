package work.turma.app.model

import kotlinx.serialization.Serializable

// the status line; every field defaults to empty.
@Serializable
data class TurnStatus(
    val verb: String = "",
    val up: String = "",
    val down: String = "",
    val elapsed: String = "",
    val hint: String = "",
    val agents: List<AgentRow> = emptyList(),
)
