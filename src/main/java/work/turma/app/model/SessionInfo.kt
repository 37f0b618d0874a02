package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One session on a host as the agent reports it. Every field has a default, so an older agent
 * that leaves fields out still decodes; blank strings stand for "not set".
 */
@Serializable
data class SessionInfo(
    val id: String = "",
    /** "running", "queued", "stopped", "error"; blank counts as stopped. */
    val status: String = "",
    val branch: String = "",
    /** The repo (its name on the host) the session works in; blank for a repos-root session. */
    val repo: String = "",
    /** The operator's name for the session; blank when unnamed. */
    val label: String = "",
    val summary: String = "",
    /** Runtime of the session, e.g. "claude" or "dsh". */
    val agentType: String = "",
    val transcriptId: String = "",
    val model: String = "",
    val permissionMode: String = "",
    val modelSource: String = "",
    val prNumber: Int? = null,
    val prs: List<PrInfo> = emptyList(),
    /** Runs in the repos root, without a worktree. */
    val root: Boolean = false,
    val worktreePath: String = "",
    val createdAt: String = "",
    val stoppedAt: String = "",
    val usage: UsageInfo? = null,
    /** How full the model's context window is, in percent; null when the agent does not say. */
    val contextPct: Int? = null,
    val attention: Attention? = null,
    val queuedAt: String = "",
    val queuedReason: String = "",
    val errorMsg: String = "",
    val rcName: String = "",
    /** The live pane; null while the agent has none for this session. */
    val session: LiveSession? = null,
)
