package work.turma.app.model

import kotlinx.serialization.Serializable

/** The org's Jira setup on a host: whether it is configured and its last error, null for none. */
@Serializable
data class JiraBlock(
    val configured: Boolean = false,
    val error: String? = null,
)
