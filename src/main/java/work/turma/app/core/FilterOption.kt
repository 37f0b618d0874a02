/*
 * One choice in a FilterGroup's options, with its label, count and whether it is selected.
 */
package work.turma.app.core

data class FilterOption(val value: String, val label: String, val count: Int, val selected: Boolean)
