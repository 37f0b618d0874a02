/*
 * Serializable record of a capture failure; every field has a default, so payloads missing any
 * field still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptureError(
    val meetingId: String = "",
    val message: String = "",
    val at: Long = 0,
)
