package work.turma.app.core

/**
 * One group of filter options.
 */
data class FilterGroup(val field: String, val label: String, val options: List<FilterOption>)
