package work.turma.app.model

import kotlinx.serialization.Serializable

/** One tool call within the trajectory. */
@Serializable
data class TrajCall(
    val name: String = "?",
    val callId: String? = null,
    val at: Double? = null,
    val ok: Boolean? = null,
    val error: Boolean = false,
    val args: String = "",
    val durationMs: Double? = null,
)
