/*
 * Serializable description of a source with its label, availability, user and repositories; every
 * field has a default, so partial input still decodes.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class GitSourceInfo(
    val source: String = "",
    val label: String = "",
    val available: Boolean = false,
    val user: String = "",
    val repos: List<GithubRepo> = emptyList(),
)
