package work.turma.app.core

/** One calibration segment; `at` defaults to 0. */
data class CalAxisSeg(val from: Int, val to: Int, val pass: Int, val top: Int, val at: Long = 0L)
