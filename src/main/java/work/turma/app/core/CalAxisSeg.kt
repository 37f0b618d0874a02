package work.turma.app.core

/** One run of the axis: wall minutes [from]..[to] in [pass], placed at [top]; `at` (where a repeated run's
 *  first minute falls) defaults to 0. */
data class CalAxisSeg(val from: Int, val to: Int, val pass: Int, val top: Int, val at: Long = 0L)
