package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A background task's note, tagged "task_notification": its summary, status and result. */
@Serializable
@SerialName("task_notification")
data class TaskNotificationBlock(
    val summary: String = "",
    val status: String = "",
    val result: String = "",
    val truncated: Boolean = false,
) : Block()
