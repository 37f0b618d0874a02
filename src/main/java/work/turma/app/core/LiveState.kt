package work.turma.app.core

/** Live per-pane state: working/idle/waiting/holding/stopped. */
enum class LiveState { WORKING, IDLE, WAITING, HOLDING, STOPPED }
