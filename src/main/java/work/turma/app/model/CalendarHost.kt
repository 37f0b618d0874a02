/*
 * Serializable record of one calendar host's sync state, time window, ranges and last error.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in absent keys; online defaults to null rather
 * than false.
 */
@Serializable
data class CalendarHost(
    val host: String = "",
    val device: String = "",
    val online: Boolean? = null,
    val syncedAt: Long = 0,
    val windowFrom: Long = 0,
    val windowUntil: Long = 0,
    val ranges: List<List<Long>> = emptyList(),
    val lastError: String = "",
    val lastErrorAt: Long = 0,
    val pending: Boolean = false,
    val org: String = "",
    val showPrivate: Boolean = false,
)
