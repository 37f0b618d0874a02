/*
 * Immutable record of three integers, top, len and pass, compared by value.
 */
package work.turma.app.core

data class CalGap(val top: Int, val len: Int, val pass: Int)
