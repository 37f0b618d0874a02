package work.turma.app.core

import work.turma.app.model.AgentInfo
import work.turma.app.model.LocalModelInfo
import work.turma.app.model.SessionInfo

/** A session's model source: "" for the subscription, "local" for the host's local model. */
object ModelSource {
    /** How long a switch memo waits for the fleet to show the new source. */
    const val MEMO_MS = 60_000L

    /** A switch to [source] asked for session [sessionId] at [at], not yet seen in the fleet. */
    data class Pending(val sessionId: String, val source: String, val at: Long)

    /** The memo after a fleet tick: dropped once [session] reports the asked source, or when it is
     *  [MEMO_MS] old; kept while the session is missing or still on the old source. */
    fun settle(memo: Pending?, session: SessionInfo?, now: Long): Pending? = when {
        memo == null -> null
        now - memo.at >= MEMO_MS -> null
        session != null && session.id == memo.sessionId && session.modelSource == memo.source -> null
        else -> memo
    }

    /** The memo once the switch call returned: kept for the fleet to settle when [ok], else dropped. */
    fun afterAttempt(memo: Pending?, ok: Boolean): Pending? = if (ok) memo else null

    /** The local model of agent [host], or null when the fleet has none for it. */
    fun hostLocalModel(agents: List<AgentInfo>, host: String): LocalModelInfo? =
        agents.firstOrNull { it.key == host }?.localModel
}
