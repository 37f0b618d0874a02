package work.turma.app.core

/** Snapshot of one site's filter/sort state. */
data class BoardView(val q: String = "",
                     val f: Map<String, List<String>> = emptyMap(),
                     val sort: String = "updated",
                     val rev: Boolean = false,
                     val hideDone: Boolean = false)
