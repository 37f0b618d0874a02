package work.turma.app.model

import kotlinx.serialization.Serializable

/** Token counts of one period. Missing keys decode as 0. */
@Serializable
data class UsageBucket(
    val input: Long = 0,
    val output: Long = 0,
    val cacheRead: Long = 0,
    val cacheWrite: Long = 0,
    val total: Long = 0,
)
