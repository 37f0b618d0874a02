package work.turma.app.net

import kotlinx.serialization.Serializable

/** Request body carrying the `modelSource` to set. */
@Serializable
data class ModelSourceRequest(val modelSource: String)
