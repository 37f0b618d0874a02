package work.turma.app.core

/** The models on offer and the label shown for the default one. */
data class BoardModels(
  val available: List<String> = emptyList(),
  val defaultLabel: String = "",
)
