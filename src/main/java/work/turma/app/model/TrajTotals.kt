package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Aggregated totals across all turns in a trajectory.
 */
@Serializable
data class TrajTotals(
    val turns: Int = 0,
    val steps: Int = 0,
    val toolCalls: Int = 0,
    val errors: Int = 0,
    val tokens: TrajTokens = TrajTokens(),
)
