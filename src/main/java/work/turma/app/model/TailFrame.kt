package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One text frame of the live WebSocket, told apart by [type]: "tail" carries [entries] (a [seed]
 * frame replays the history), "turn" the live [text] with its [status] and [agents], "watch" only
 * [armed]. Every field has a default, so each type decodes with the others' fields absent.
 */
@Serializable
data class TailFrame(
    val type: String = "",
    val entries: List<TailEntry> = emptyList(),
    val seed: Boolean = false,
    val text: String = "",
    val status: TurnStatus? = null,
    val agents: List<AgentRow> = emptyList(),
    val armed: Boolean? = null,
)
