/*
 * Serializable envelope of projects, labels and types plus a source, an optional error and a
 * pending flag; each field takes its default when absent.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateMetaEnvelope(
    val projects: List<CreateProject> = emptyList(),
    val labels: List<String> = emptyList(),
    val source: String = "",
    val types: List<CreateType> = emptyList(),
    val error: String? = null,
    val pending: Boolean = false,
)
