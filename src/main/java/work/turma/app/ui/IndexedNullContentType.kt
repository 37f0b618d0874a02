/*
 * Gives a null content type for each index, still reading the item so an out-of-range index
 * throws.
 */
package work.turma.app.ui

private class IndexedNullContentType<T>(
    private val items: List<T>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
