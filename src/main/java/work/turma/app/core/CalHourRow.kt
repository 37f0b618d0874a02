/*
 * Immutable value pairing integers top and h with a zone string.
 */
package work.turma.app.core

data class CalHourRow(val top: Int, val h: Int, val zone: String)
