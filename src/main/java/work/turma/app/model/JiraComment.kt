package work.turma.app.model

import kotlinx.serialization.Serializable

/** One Jira comment. */
@Serializable
data class JiraComment(
    val author: String = "",
    val body: String = "",
    val created: String = "",
)
