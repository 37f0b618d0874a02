package work.turma.app.net

import kotlinx.serialization.Serializable

/**
 * Body of a resume request, carrying only the working directory.
 *
 * An empty [cwd] is the default and is left out of the encoded form.
 */
@Serializable
data class ResumeRequest(val cwd: String = "")
