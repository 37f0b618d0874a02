/*
 * Serializable payload for creating a ticket; description and labels default to empty when absent
 * during decoding.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketRequest(
    val project: String,
    val issueType: String,
    val summary: String,
    val description: String = "",
    val labels: List<String> = emptyList(),
)
