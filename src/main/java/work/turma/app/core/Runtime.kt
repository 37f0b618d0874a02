package work.turma.app.core

import work.turma.app.model.AgentInfo
import work.turma.app.model.DshInfo
import work.turma.app.model.QwenInfo

/** A session's runtime (its agent type): "claude", "dsh" or "qwen". */
object Runtime {
    /** Whether [type] is the dsh runtime, which has a trajectory instead of a terminal. */
    fun isDsh(type: String?): Boolean = type == "dsh"

    /** The dsh pool of agent [host], or null when the fleet has none for it. */
    fun hostDsh(agents: List<AgentInfo>, host: String): DshInfo? = agents.firstOrNull { it.key == host }?.dsh

    /** The Qwen provider of agent [host], or null when the fleet has none for it. */
    fun hostQwen(agents: List<AgentInfo>, host: String): QwenInfo? = agents.firstOrNull { it.key == host }?.qwen
}
