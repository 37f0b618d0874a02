package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Recorded outcome for a ticket.
 */
@Serializable
data class TicketOutcome(
    val kind: String = "",
    val at: Long = 0L,
    val note: String = "",
)
