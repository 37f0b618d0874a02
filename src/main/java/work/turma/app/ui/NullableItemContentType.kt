/*
 * Maps an index to its item's content type, which may be null.
 */
package work.turma.app.ui

private class NullableItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
