/*
 * Serializable triage filter settings; each field has a default, so keys missing from decoded
 * input fall back to null, empty lists or false.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TriagePolicy(
    val minPriority: String? = null,
    val excludeTypes: List<String> = emptyList(),
    val repoAllow: List<String> = emptyList(),
    val repoDeny: List<String> = emptyList(),
    val rateMax: Int? = null,
    val includeNotActionable: Boolean = false
)
