package work.turma.app.core

import work.turma.app.model.TailEntry

/** [entries] with a newer [tail] merged in by entry id: a known entry is replaced where it
 *  stands, an unknown one is appended in the tail's order. */
fun mergeTail(entries: List<TailEntry>, tail: List<TailEntry>): List<TailEntry> {
    val fresh = tail.associateBy { it.id }
    val known = entries.mapTo(HashSet()) { it.id }
    return entries.map { fresh[it.id] ?: it } + tail.filter { it.id !in known }.distinctBy { it.id }
}
