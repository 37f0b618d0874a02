package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * A record of a label miss.
 */
@Serializable
data class MeetingLabelMiss(
    val at: Long = 0,
    val shared: Boolean = false,
)
