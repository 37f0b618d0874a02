package work.turma.app.core

/** The filter modes of the triage list. */
enum class TriageFilter(val label: String) { REVIEW("Needs review"), ALL("All"), ARCHIVED("Archived") }
