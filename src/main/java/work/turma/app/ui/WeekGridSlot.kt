package work.turma.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import work.turma.app.core.CalAxis

/** Draws every positioned event for one [date]. */
internal fun DrawScope.drawWeekGridSlot(
    slot: Float,
    axis: CalAxis,
    cutoffMs: Long,
    items: List<GridPlaced<GridTile>>,
    selectedMs: Long,
    date: LocalDate,
    zone: ZoneId,
    topMin: Long,
) {
    // Converted once per call, not per tile.
    val selected = Instant.ofEpochMilli(selectedMs).atZone(zone).toLocalDate()
    items.forEach { placed ->
        val eventStart = Instant.ofEpochMilli(placed.tile.startMs).atZone(zone).toLocalDate()
        val eventEnd = Instant.ofEpochMilli(placed.tile.endMs).atZone(zone).toLocalDate()
        // A timed tile paints only on its own day; an all-day one fills whole columns across every day it touches.
        if (eventStart == date || (placed.tile.allDay && !date.isBefore(eventStart) && !date.isAfter(eventEnd))) {
            drawPlaced(placed, date, selected, eventStart, slot, axis, cutoffMs, topMin)
        }
    }
}
