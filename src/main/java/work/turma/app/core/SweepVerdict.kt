package work.turma.app.core

/** Outcome of a sweep. */
enum class SweepVerdict { HOLD, CLEAR, REFUSED, ERROR }
