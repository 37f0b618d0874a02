package work.turma.app.model

import kotlinx.serialization.Serializable

/** Token for opening the WebSocket, with its lifetime in seconds. */
@Serializable
data class WsTokenResponse(
    val token: String = "",
    val expiresInSec: Long = 0,
)
