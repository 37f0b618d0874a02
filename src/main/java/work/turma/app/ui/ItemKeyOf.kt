/*
 * Resolves an index to its item, then returns that item's key.
 */
package work.turma.app.ui

private class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
