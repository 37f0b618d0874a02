/*
 * Holds a single summary string that kotlinx.serialization can encode and decode.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SummaryRequest(val summary: String)
