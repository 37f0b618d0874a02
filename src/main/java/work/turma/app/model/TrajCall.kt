package work.turma.app.model

import kotlinx.serialization.Serializable

/** Una llamada a tool dentro del viaje. */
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
