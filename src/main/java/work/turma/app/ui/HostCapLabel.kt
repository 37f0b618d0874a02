package work.turma.app.ui

/**
 * Display text for a host's cap, plus whether that cap is reached.
 */
data class HostCapLabel(
  val text: String,
  /** At/over the cap. */
  val full: Boolean,
)
