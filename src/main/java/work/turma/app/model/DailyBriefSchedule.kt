/*
 * Holds one daily brief schedule as plain serializable values, disabled by default with empty time
 * and zone.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class DailyBriefSchedule(
    val enabled: Boolean = false,
    val time: String = "",
    val timeZone: String = "",
    val weekdays: List<Int> = emptyList(),
    val leadMinutes: Int = 5,
    val model: String = "auto",
    val updatedAt: Long = 0,
    val meetingTitle: String = "",
)
