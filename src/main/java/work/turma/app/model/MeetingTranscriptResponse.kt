/*
 * Serializable meeting transcript result whose defaulted fields let absent keys decode as empty or
 * false.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingTranscriptResponse(
    val meetingId: String = "",
    val segments: List<MeetingTranscriptSegment> = emptyList(),
    val error: String = "",
    val missing: Boolean = false,
)
