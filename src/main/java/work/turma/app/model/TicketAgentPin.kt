/*
 * Serializable record pairing a host string with a Long at; missing fields decode to defaults.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketAgentPin(
    val host: String = "",
    val at: Long = 0,
)
