package work.turma.app.core

import work.turma.app.model.CreateMetaEnvelope
import work.turma.app.model.CreateProject
import work.turma.app.model.CreateType

/** Loading state for the create form's project/type picker: pending, the
 *  listed projects (with labels and source), the listed work types, or an
 *  error message. */
sealed interface CreateMetaFetch {
    /**
     * Pending is a single shared object with no payload, so it is matched by type.
     */
    object Pending : CreateMetaFetch
    data class Projects(
        val projects: List<CreateProject>, val labels: List<String>, val source: String,
    ) : CreateMetaFetch
    data class Types(val types: List<CreateType>) : CreateMetaFetch
    /**
     * Error keeps only display text, no cause.
     */
    data class Error(val message: String) : CreateMetaFetch
}

/** One create-metadata answer as a [CreateMetaFetch]: [CreateMetaFetch.Pending] while the hub
 *  still gathers it, the hub's error, else the types of the preselected project
 *  ([hasPreselect]) or the project list. */
fun classifyCreateMeta(code: Int, body: CreateMetaEnvelope?, hasPreselect: Boolean): CreateMetaFetch = when {
    code !in 200..299 -> CreateMetaFetch.Error("the hub answered HTTP $code")
    body == null -> CreateMetaFetch.Error("the hub answered HTTP $code with no body")
    body.pending -> CreateMetaFetch.Pending
    !body.error.isNullOrBlank() -> CreateMetaFetch.Error(body.error)
    hasPreselect -> CreateMetaFetch.Types(body.types)
    else -> CreateMetaFetch.Projects(body.projects, body.labels, body.source)
}
