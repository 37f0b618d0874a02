package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty error and an at of zero.
 */
@Serializable
data class SpawnRefusal(
    val error: String = "",
    val at: Long = 0L,
)
