/*
 * Serializable holder pairing a query with its result groups; both default to empty.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String = "",
    val groups: List<SearchGroup> = emptyList(),
)
