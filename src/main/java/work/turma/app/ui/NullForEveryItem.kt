/*
 * One stateless function object that maps any item, null included, to null.
 */
package work.turma.app.ui

private object NullForEveryItem : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
