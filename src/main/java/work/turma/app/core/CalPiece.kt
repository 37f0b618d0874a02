/*
 * Immutable record of four integers; equality and copy cover all of them.
 */
package work.turma.app.core

data class CalPiece(val e0: Int, val e1: Int, val w0: Int, val pass: Int)
