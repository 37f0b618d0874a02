package work.turma.app.ui

/**
 * Turns an item-based key function into an index-based one; an index outside items throws.
 */
private class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(
            items[
                index
            ]
        )
}
