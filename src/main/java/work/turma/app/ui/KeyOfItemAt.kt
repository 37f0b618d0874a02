/*
 * Looks up the item at an index and returns the key function's result.
 */
package work.turma.app.ui

private class KeyOfItemAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key.invoke(items[index]) }
