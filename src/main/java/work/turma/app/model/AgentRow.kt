/*
 * Serializable row of four defaulted fields, so decoding tolerates any missing key.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentRow(
    val sel: Boolean = false,
    val type: String = "",
    val label: String = "",
    val kind: String = "",
)
