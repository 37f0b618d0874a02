package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of one agent host as decoded from JSON. Every field has a default, so a payload that
 * omits any field still decodes, and agents that predate newer fields yield the default instead of
 * failing. Nullable fields keep "not sent" (null) apart from a sent value, and several treat null
 * as an old agent. List and map fields default to empty, so absence and emptiness look the same.
 * Dropping a default makes that field required in every payload.
 */
@Serializable
data class AgentInfo(
    val key: String = "",
    val device: String = "",
    val defaultRuntime: String = "",
    val claudeVersion: String = "",
    val agentVersion: String = "",
    /** The host's coding agent. Null = an old agent (no .codingAgent). */
    val codingAgent: CodingAgent? = null,
    /** The agent host's `process.platform` ("linux"/"darwin"). Absent from an old agent → null. */
    val hostOs: String? = null,
    /** What the host reports about its machine (hostname). */
    val snap: HostSnap = HostSnap(),
    val claudeAuth: ClaudeAuth? = null,
    val lastSeen: Long = 0,
    val startedAt: String = "",
    val online: Boolean = false,
    /** The host's TERMINAL connection is open. An old agent doesn't send the field → false. */
    val terminalOnline: Boolean = false,
    /** Canonical HTTP org of the owner's repo; null from an old daemon. */
    val org: String? = null,
    val capture: CaptureInfo? = null,
    val autoPaused: Boolean = false,
    /** The daemon's update state, shown as "updating" instead of "offline".
     *  null otherwise. */
    val updating: UpdatingInfo? = null,
    /** Host removed/refused by the daemon's allowlist. null = not blocked. */
    val refused: RefusedInfo? = null,
    val repos: List<RepoInfo> = emptyList(),
    /** Recent repo deletions (undoable). Absent = nothing to undo. */
    @Serializable(with = LenientRepoDeletesSerializer::class)
    val repoDeletes: List<RepoDeleteInfo>? = null,
    val sessions: List<SessionInfo> = emptyList(),
    val models: ModelsInfo? = null,
    val usage: UsageInfo? = null,
    val repoUsage: List<RepoUsage> = emptyList(),
    val retired: Boolean = false,
    /** Limits of the Claude ACCOUNT. See [LimitsInfo]. */
    val limits: LimitsInfo? = null,
    /** The ACCOUNT's Claude subscription. null = legacy. */
    val subscription: SubscriptionInfo? = null,
    val github: GithubInfo? = null,
    val gitSources: List<GitSourceInfo> = emptyList(),
    val clones: List<CloneInfo> = emptyList(),
    /** Commands that come from the agent. */
    val commands: List<CommandInfo> = emptyList(),
    /** Pre-spawn refusals, by channel. */
    val spawnRefusals: Map<String, SpawnRefusal> = emptyMap(),
    /** The org's Jira config + per-host token. null = legacy agent. */
    val jira: JiraBlock? = null,
    val closedSessions: List<ClosedSessionInfo> = emptyList(),
    /** The host's session capacity. */
    val capacity: Capacity? = null,
    /** The host's byte limit per upload; 0 = default. */
    val uploadMaxBytes: Long = 0L,
    /** The host's local LLM backend. */
    val localModel: LocalModelInfo? = null,
    /** Hosted LLM backend (dsh pool). */
    val dsh: DshInfo? = null,
    /** The host's Qwen provider. */
    val qwen: QwenInfo? = null,
    /** Triage dispatcher. null = old agent. */
    val triage: TriageInfo? = null,
)
