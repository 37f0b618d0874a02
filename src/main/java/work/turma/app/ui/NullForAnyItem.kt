/*
 * A content-type function that returns null for every item, ignoring its argument.
 */
package work.turma.app.ui

private object NullForAnyItem : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
