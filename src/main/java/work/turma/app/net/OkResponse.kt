package work.turma.app.net

import kotlinx.serialization.Serializable

/** The hub's plain answer to an action: `{"ok":true}`, or `{"ok":false,"error":"…"}` with its reason. */
@Serializable
data class OkResponse(
    val ok: Boolean = false,
    val error: String = "",
)
