/*
 * Serializable holiday record whose id and name default to empty strings.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class HolidayEntry(
    val id: String = "",
    val name: String = "",
)
