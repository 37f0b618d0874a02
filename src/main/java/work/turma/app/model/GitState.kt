package work.turma.app.model

import kotlinx.serialization.Serializable

/** Git snapshot of a repository. */
@Serializable
data class GitState(
    val repoName: String = "",
    val branch: String = "",
    val dirtyFiles: Int = 0,     // number of changed files
)
