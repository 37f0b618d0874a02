/*
 * Maps an index to the key that the supplied function derives from that list item.
 */
package work.turma.app.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
