package work.turma.app.ui

/**
 * Maps a list index to the key that key computes for items[index].
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
