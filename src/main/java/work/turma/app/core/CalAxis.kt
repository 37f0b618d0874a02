package work.turma.app.core

/** Axis geometry: segments plus total. */
data class CalAxis(val segs: List<CalAxisSeg>, val total: Int)
