/*
 * Serializable holiday record; every field defaults to empty, so absent keys still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Holiday(
    val id: String = "",
    val date: String = "",
    val name: String = "",
    val country: String = "",
    val actualDate: String = "",
    val offFor: List<String> = emptyList()
)
