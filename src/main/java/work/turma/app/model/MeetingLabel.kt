package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * A meeting label. */
@Serializable
data class MeetingLabel(
    val label: String = "",
    val custom: Boolean = false,
)
