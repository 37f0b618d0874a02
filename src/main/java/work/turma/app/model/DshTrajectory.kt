/*
 * Holds one transcript's trajectory as a serializable record: optional title, model and timing,
 * totals, turns, and truncation flags with dropped counts.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any of these keys.
 */
@Serializable
data class DshTrajectory(
    val transcriptId: String = "",
    val title: String? = null,
    val model: String? = null,
    val startedAt: Double? = null, val endedAt: Double? = null, val durationMs: Double? = null,
    val totals: TrajTotals = TrajTotals(),
    val turns: List<TrajTurn> = emptyList(),
    val truncated: Boolean = false,
    val turnsDropped: Int = 0, val callsDropped: Int = 0,
)
