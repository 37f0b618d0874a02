package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The platform a ticket's runs are pinned to.
 */
@Serializable
data class TicketPlatformPin(
    val platform: String = "",
    val at: Long = 0L,
)
