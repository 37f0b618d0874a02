/*
 * Serializable status choice; empty-string defaults let entries with missing keys still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusOption(
    val id: String = "",
    val name: String = "",
    val category: String = ""
)
