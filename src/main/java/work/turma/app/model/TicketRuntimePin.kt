package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The runtime a ticket's runs are pinned to.
 */
@Serializable
data class TicketRuntimePin(
    val runtime: String = "",
    val at: Long = 0L,
)
