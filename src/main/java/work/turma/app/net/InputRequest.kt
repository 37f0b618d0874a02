/*
 * The body sendInput posts: text typed into a session, plus staged uploads.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

/**
 * uploadIds are ids that upload returned; null attaches none.
 */
@Serializable
data class InputRequest(
    val text: String,
    val uploadIds: List<String>? = null,
)
