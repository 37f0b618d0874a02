/*
 * Serializable transcript segment; absent keys decode to empty strings and startMs -1.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingTranscriptSegment(
    val speaker: String = "",
    val text: String = "",
    val startMs: Long = -1,
)
