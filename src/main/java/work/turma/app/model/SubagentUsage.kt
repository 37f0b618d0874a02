/*
 * Serializable group of three UsageBucket values (today, week, totals), each optional when
 * decoding because it has a default.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SubagentUsage(
    val today: UsageBucket = UsageBucket(),
    val week: UsageBucket = UsageBucket(),
    val totals: UsageBucket = UsageBucket(),
)
