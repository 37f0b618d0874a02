/*
 * Serializable pair of input and output token counts, each defaulting to zero.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TrajTurnTokens(
    val input: Long = 0,
    val output: Long = 0,
)
