package work.turma.app.model

import kotlinx.serialization.Serializable

/** GitHub-Snapshot. */
@Serializable
data class GithubInfo(
    val available: Boolean = false,
    val login: String = "",
    val repos: List<GithubRepo> = emptyList(),
)
