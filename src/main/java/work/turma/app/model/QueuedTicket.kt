package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One ticket waiting in the queue. `reason` and `error` are optional
 * and stay null when not given.
 */
@Serializable
data class QueuedTicket(
    val siteKey: String = "",
    val issueKey: String = "",
    val source: String = "auto",
    val queuedAt: Long = 0L,
    val position: Int = 1,
    val reason: String? = null,
    val error: String? = null,
)
