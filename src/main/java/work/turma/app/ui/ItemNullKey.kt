/*
 * Key function that ignores its argument and returns null for every item.
 */
package work.turma.app.ui

internal object ItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
