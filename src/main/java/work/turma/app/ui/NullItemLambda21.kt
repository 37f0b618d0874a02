package work.turma.app.ui

/**
 * Returns null for every item, whatever value is passed.
 */
private object NullItemLambda21 : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
