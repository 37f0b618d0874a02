/*
 * Serializable reply to ticket creation; all four fields have defaults, so any key may be absent
 * when decoding.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketResponse(
    val ok: Boolean = false,
    val cmdId: String = "",
    val host: String = "",
    val error: String? = null,
)
