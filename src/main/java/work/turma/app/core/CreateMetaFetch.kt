package work.turma.app.core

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
