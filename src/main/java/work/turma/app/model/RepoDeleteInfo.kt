package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The result of deleting a repo.
 */
@Serializable
data class RepoDeleteInfo(
    val repo: String = "",
    val status: String = "",
    val error: String? = null,
    val summary: String = "",
    val at: String = ""
)
