package work.turma.app.core

/** Execution status of an epic-dependency child. */
enum class EpicChildStatus { DONE, RUNNING, READY, BLOCKED }
