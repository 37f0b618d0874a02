package work.turma.app.ui

/**
 * Every item gets a single null content type.
 */
private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
