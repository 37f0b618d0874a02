/*
 * Serializable calendar reply with a from/until window, hosts, events and a truncated flag.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as zero, empty lists or false.
 */
@Serializable
data class CalendarAnswer(
    val from: Long = 0L,
    val until: Long = 0L,
    @Serializable(LenientCalendarHostsSerializer::class)
    val hosts: List<CalendarHost> = emptyList(),
    @Serializable(LenientCalendarEventsSerializer::class)
    val events: List<CalendarEvent> = emptyList(),
    val truncated: Boolean = false,
)
