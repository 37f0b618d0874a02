package work.turma.app.core

/** A sortable column: a key plus its natural and reversed directions. */
data class BoardSort(val key: String, val label: String,
                     val natural: String, val reversed: String)
