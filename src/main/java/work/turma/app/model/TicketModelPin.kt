/*
 * Serializable record pairing a model string with a Long at; missing fields decode to defaults.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketModelPin(
    val model: String = "",
    val at: Long = 0,
)
