package work.turma.app.core

/** State for submitting the create form, kept apart from [CreateMetaFetch]:
 *  pending, [Created] (with an optional [Created.warning]), or an error. */
sealed interface CreateResultFetch {
    object Pending : CreateResultFetch
    /**
     * warning defaults to empty, so a plain success omits it.
     */
    data class Created(val key: String, val url: String, val warning: String = "") : CreateResultFetch
    data class Error(val message: String) : CreateResultFetch
}
