package work.turma.app.core

import work.turma.app.model.CalendarEvent

// A timed event's slice for one day column. col/cols implement overlap lanes.
data class CalSeg(
    val ev: CalendarEvent,
    val top: Double,
    val end: Double,
    val bottom: Double,
    val col: Int = 0,
    val cols: Int = 1,
    val span: Int = 1,
)
