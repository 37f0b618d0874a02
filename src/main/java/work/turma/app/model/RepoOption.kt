package work.turma.app.model

import kotlinx.serialization.Serializable

/** An org repo offered by the dispatch picker. */
@Serializable
data class RepoOption(val name: String = "")
