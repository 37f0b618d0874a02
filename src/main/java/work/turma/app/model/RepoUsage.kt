package work.turma.app.model

import kotlinx.serialization.Serializable

/** Token usage of one repo on a host, per period and per day ("yyyy-MM-dd"). */
@Serializable
data class RepoUsage(
    val repo: String = "",
    val today: UsageBucket = UsageBucket(),
    val week: UsageBucket = UsageBucket(),
    val totals: UsageBucket = UsageBucket(),
    val days: Map<String, UsageBucket> = emptyMap(),
)
