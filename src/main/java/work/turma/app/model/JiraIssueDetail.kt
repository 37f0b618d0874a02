package work.turma.app.model

import kotlinx.serialization.Serializable

/** One Jira issue in full: its fields and comments. */
@Serializable
data class JiraIssueDetail(
    val key: String = "",
    val summary: String = "",
    val status: String = "",
    val description: String = "",
    val comments: List<JiraComment> = emptyList(),
)
