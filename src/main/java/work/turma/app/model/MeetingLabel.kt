package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * 회의 라벨. */
@Serializable
data class MeetingLabel(
    val label: String = "",
    val custom: Boolean = false,
)
