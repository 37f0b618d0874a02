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
    /** Agente de código do host. Null = agente antigo (sem .codingAgent). */
    val codingAgent: CodingAgent? = null,
    /** `process.platform` do host do agente ("linux"/"darwin"). Ausente em agente antigo → null. */
    val hostOs: String? = null,
    /** O que o host relata da máquina (hostname). */
    val snap: HostSnap = HostSnap(),
    val claudeAuth: ClaudeAuth? = null,
    val lastSeen: Long = 0,
    val startedAt: String = "",
    val online: Boolean = false,
    /** A conexão TERMINAL do host está aberta. Agente antigo não manda o campo → false. */
    val terminalOnline: Boolean = false,
    /** Org HTTP canônica do repo do dono; null em daemon antigo. */
    val org: String? = null,
    val capture: CaptureInfo? = null,
    val autoPaused: Boolean = false,
    /** Estado de atualização do daemon, mostrado como "atualizando" em vez de "offline".
     *  null fora disso. */
    val updating: UpdatingInfo? = null,
    /** Host removido/recusado pela allowlist do daemon. null = sem bloqueio. */
    val refused: RefusedInfo? = null,
    val repos: List<RepoInfo> = emptyList(),
    /** Remoções recentes de repos (desfazíveis). Ausência = nada a desfazer. */
    @Serializable(with = LenientRepoDeletesSerializer::class)
    val repoDeletes: List<RepoDeleteInfo>? = null,
    val sessions: List<SessionInfo> = emptyList(),
    val models: ModelsInfo? = null,
    val usage: UsageInfo? = null,
    val repoUsage: List<RepoUsage> = emptyList(),
    val retired: Boolean = false,
    /** Limites da CONTA Claude. Ver [LimitsInfo]. */
    val limits: LimitsInfo? = null,
    /** Assinatura Claude da CONTA. null = legado. */
    val subscription: SubscriptionInfo? = null,
    val github: GithubInfo? = null,
    val gitSources: List<GitSourceInfo> = emptyList(),
    val clones: List<CloneInfo> = emptyList(),
    /** Comandos vindos do agente. */
    val commands: List<CommandInfo> = emptyList(),
    /** Recusas de pré-spawn, por canal. */
    val spawnRefusals: Map<String, SpawnRefusal> = emptyMap(),
    /** Config Jira da org + token por host. null = agente legado. */
    val jira: JiraBlock? = null,
    val closedSessions: List<ClosedSessionInfo> = emptyList(),
    /** Capacidade de sessões do host. */
    val capacity: Capacity? = null,
    /** Limite de bytes por upload do host; 0 = padrão. */
    val uploadMaxBytes: Long = 0L,
    /** Backend LLM local do host. */
    val localModel: LocalModelInfo? = null,
    /** Backend LLM hospedado (pool dsh). */
    val dsh: DshInfo? = null,
    /** Provider Qwen do host. */
    val qwen: QwenInfo? = null,
    /** Dispatcher de triagem. null = agente antigo. */
    val triage: TriageInfo? = null,
)
