package work.turma.app.model

import kotlinx.serialization.Serializable

/** A trajectory's tokens. */
@Serializable
data class TrajTokens(
    val input: Long = 0,
    val output: Long = 0,
    val cacheRead: Long = 0,
    val cacheWrite: Long = 0,
)
