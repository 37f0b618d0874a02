package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The triage action pinned to a ticket.
 */
@Serializable
data class TriageActionPin(
    val action: String = "",
    val at: Long = 0L,
)
