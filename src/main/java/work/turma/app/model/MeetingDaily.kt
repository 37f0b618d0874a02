/*
 * Serializable pair of a Long meeting time and a brief run ID, which default to zero and empty
 * when absent.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingDaily(
    val meetingAt: Long = 0,
    val briefRunId: String = ""
)
