/*
 * Serializable country name with its HolidayEntry list; absent keys decode as empty.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class HolidayCountry(
    val name: String = "",
    val holidays: List<HolidayEntry> = emptyList()
)
