package work.turma.app.core

/**
 * The state of a wait on background work.
 */
data class BackgroundWait(
  /** Whether the wait has stalled. */
  val stalled: Boolean,
  /** The expected time, or null when unknown. */
  val eta: Long?,
)
