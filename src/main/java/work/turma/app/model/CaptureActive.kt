package work.turma.app.model

import kotlinx.serialization.Serializable

/** An active capture of a meeting. */
@Serializable
data class CaptureActive(
    val meetingId: String = "",
    val title: String = "",
    val startedAt: Long = 0,
    /** Capture state; defaults to "running". */
    val state: String = "running",
)
