package work.turma.app.vm

import work.turma.app.model.CalendarEvent

/** How an event write ended: saved as [Saved.event], deleted, refused for a newer [Conflict.event], or failed. */
sealed class EventResult {
    data class Saved(val event: CalendarEvent) : EventResult()
    data object Deleted : EventResult()
    data class Conflict(val message: String, val event: CalendarEvent) : EventResult()
    data class Failed(val message: String) : EventResult()
}
