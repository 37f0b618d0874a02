package work.turma.app.model

import kotlinx.serialization.Serializable

/** Triage fields of a ticket. */
@Serializable
data class TicketTriage(
    val priority: String? = null,
    val priorityName: String? = null,
    val type: String? = null,
    val value: String? = null,
    val actionable: Boolean? = null,
    val dedupeOf: String? = null,
    val reason: String? = null,
    val at: String? = null,
    val source: String? = null,
)
