package work.turma.app.model

import kotlinx.serialization.Serializable

/** User's holiday configuration. */
@Serializable
data class HolidaySettings(
    val countries: List<String> = emptyList(),
    val off: List<String> = emptyList(),
)
