package work.turma.app.ui

/**
 * Turns an item-based content-type function into an index-based one; an index outside items
 * throws.
 */
private class ListItemContentTypeAtIndex(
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
