/*
 * Serializable payload naming a repo; source is optional, defaulting to null.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CloneRequest(
    val repo: String,
    val source: String? = null,
)
