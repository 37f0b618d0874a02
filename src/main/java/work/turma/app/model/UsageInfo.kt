/*
 * Groups usage buckets for today, the week, totals and keyed days, plus per-model and optional
 * subagent usage, in one serializable record.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding data that lacks a key still succeeds, leaving subagent
 * null.
 */
@Serializable
data class UsageInfo(
    val today: UsageBucket = UsageBucket(),
    val week: UsageBucket = UsageBucket(),
    val totals: UsageBucket = UsageBucket(),
    val days: Map<String, UsageBucket> = emptyMap(),
    val lastActivity: String = "",
    val models: List<ModelUsage> = emptyList(),
    val subagent: SubagentUsage? = null,
)
