/*
 * Turns an item-based content-type function into an index-based one; an index outside items
 * throws.
 */
package work.turma.app.ui

private class ListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(
            items[
                index
            ]
        )
}
