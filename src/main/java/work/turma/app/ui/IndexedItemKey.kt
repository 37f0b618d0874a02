/*
 * Turns an index into a key by passing the index and its list item together.
 */
package work.turma.app.ui

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
