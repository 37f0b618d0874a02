package work.turma.app.model

import kotlinx.serialization.Serializable

/** Git-Snapshot eines Repositorys. */
@Serializable
data class GitState(
    val repoName: String = "",
    val branch: String = "",
    val dirtyFiles: Int = 0,     // Anzahl geänderter Dateien
)
