package work.turma.app.core

/** Badge state: pending count and reading flag. */
data class CalBadge(val pending: Int, val reading: Boolean)
