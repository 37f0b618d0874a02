package work.turma.app.model

import kotlinx.serialization.Serializable

/** Data to create a project: key and name. */
@Serializable
data class CreateProject(
    val key: String = "",
    val name: String = "",
)
