/*
 * Serializable record; the defaults make absent fields decode as neither missing nor unreadable.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class GitProblem(
    val missing: Boolean = false,
    val unreadable: String? = null,
)
