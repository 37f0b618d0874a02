package work.turma.app.net

import kotlinx.serialization.Serializable

/** Request body carrying the `permissionMode` to set. */
@Serializable
data class ModeRequest(val permissionMode: String)
