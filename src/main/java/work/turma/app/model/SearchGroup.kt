package work.turma.app.model

import kotlinx.serialization.Serializable

/** The search hits of one repo. */
@Serializable
data class SearchGroup(
    val repo: String = "",
    val matches: List<SearchMatch> = emptyList(),
)
