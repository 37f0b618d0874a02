package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode without error.
 */
@Serializable
data class Capacity(
    val maxSessions: Int? = null,
    val running: Int = 0,
    val queued: Int = 0,
    val free: Int? = null,
    /** Whether a root session is running. */
    val rootRunning: Boolean = false,
)
