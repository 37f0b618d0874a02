/*
 * One shared function that ignores its item and always returns null as content type.
 */
package work.turma.app.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
