package work.turma.app.net

import kotlinx.serialization.Serializable

/** Result of starting a Jira session on a worker. */
@Serializable
data class JiraSessionResponse(
    val ok: Boolean = false,
    val cmdId: String = "",
    val host: String = "",
    val repo: String = "",
    val needsClone: Boolean = false,
    val queued: Boolean = false,
    val position: Int = 0,
    val error: String = "",
)
