package work.turma.app.model

import kotlinx.serialization.Serializable

/** One ticket on a board: its key, summary and status with the status's category (its column). */
@Serializable
data class JiraTicket(
    val key: String = "",
    val summary: String = "",
    val status: String = "",
    val statusCategory: String = "",
)
