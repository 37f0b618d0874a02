/*
 * Serializable holder of available strings, defaultLabel and at; each field defaults to empty, so
 * absent keys still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ModelsInfo(
    val available: List<String> = emptyList(),
    val defaultLabel: String = "",
    val at: String = "",
)
