/*
 * Serializable reply pairing a success flag with an optional calendar event and error text.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TurmaEventResponse(
    val ok: Boolean = false,
    val event: CalendarEvent? = null,
    val error: String = ""
)
