/*
 * Turns a content-type function over items into one over list indexes.
 */
package work.turma.app.ui

private class ItemContentTypeForIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
