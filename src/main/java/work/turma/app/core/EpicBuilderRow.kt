package work.turma.app.core

/**
 * A live epic built from a free-text idea.
 */
data class EpicBuilderRow(
    val id: String,
    /** The site's code that idea + repo are scoped to. */
    val siteKey: String,
    val title: String,
    val idea: String,
    /** "done" and "failed" are terminal states. */
    val state: String,
    val host: String,
    val repo: String,
    /** Key of the created epic, once known. */
    val epicKey: String,
    val error: String,
    val startedAt: Long,
    val updatedAt: Long,
) {
    /**
     * Only the exact lowercase strings "done" and "failed" count as terminal; any other state,
     * including empty, stays live.
     */
    val terminal: Boolean get() = state == "done" || state == "failed"
}
