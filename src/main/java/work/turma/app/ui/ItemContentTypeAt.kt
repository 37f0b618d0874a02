/*
 * Looks up the item at an index and returns its content type from the supplied function.
 */
package work.turma.app.ui

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
