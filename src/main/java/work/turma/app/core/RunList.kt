/*
 * Mutable holder, visible only within this file, pairing a zero-initialised integer with a
 * growable list of integers.
 */
package work.turma.app.core

private class RunList {
    var k = 0
    val at = ArrayList<Int>()
}
