package work.turma.app.core

/** One task row of an epic board: key, summary and category. */
data class EpicBoardChild(val key: String, val summary: String, val category: String)
