/*
 * A key function that ignores its argument and always returns null.
 */
package work.turma.app.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
