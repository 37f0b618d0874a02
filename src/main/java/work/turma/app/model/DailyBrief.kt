package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Daily brief. Every field is optional: strings default to empty, times to 0.
 */
@Serializable
data class DailyBrief(
    val runId: String = "",
    val status: String = "",
    val trigger: String = "",
    val meetingAt: Long = 0,
    val dayFrom: Long = 0,
    val weekFrom: Long = 0,
    val until: Long = 0,
    val startedAt: Long = 0,
    val model: String = "",
    val host: String = "",
    val generatedAt: Long = 0,
    val day: String = "",
    val week: String = "",
    val next: String = "",
    val headline: String = "",
    val error: String = "",
)
