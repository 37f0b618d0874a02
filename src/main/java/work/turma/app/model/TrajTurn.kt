/*
 * Holds one turn as serializable data, nesting its list of calls and its token counts.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a key still decodes.
 */
@Serializable
data class TrajTurn(
    val turn: Int = 0,
    val startedAt: Double? = null,
    val endedAt: Double? = null,
    val reason: String? = null,
    val steps: Int = 0,
    val calls: List<TrajCall> = emptyList(),
    val tokens: TrajTurnTokens = TrajTurnTokens(),
)
