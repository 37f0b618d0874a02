package work.turma.app.model

import kotlinx.serialization.Serializable

/** Datos para crear un proyecto: clave y nombre. */
@Serializable
data class CreateProject(
    val key: String = "",
    val name: String = "",
)
