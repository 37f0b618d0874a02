package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing any key still decode.
 */
@Serializable
data class SendFileStatus(
    val state: String = "",
    val error: String = "",
    val size: Long = 0,
)
