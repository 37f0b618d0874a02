package work.turma.app.net

import kotlinx.serialization.Serializable

/** Request body carrying the `model` to set. */
@Serializable
data class ModelRequest(val model: String)
