package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of the usage limits.
 *
 * Every field has a default, so any may be missing from the received data.
 */
@Serializable
data class LimitsInfo(
    val fiveHour: LimitWindow? = null,
    val sevenDay: LimitWindow? = null,
    val capturedAt: Long = 0L,
    val source: String = "",
)
