package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * 라벨 미스 기록.
 */
@Serializable
data class MeetingLabelMiss(
    val at: Long = 0,
    val shared: Boolean = false,
)
