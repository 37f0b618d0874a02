package work.turma.app.core

/** One thought of a folded run: the entry it came from and its text. */
data class FoldedThought(val entryKey: String, val text: String)
