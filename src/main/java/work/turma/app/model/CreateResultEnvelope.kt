package work.turma.app.model

import kotlinx.serialization.Serializable

/** Result envelope shaped `{key?,url?,error?,warning?,pending}`. */
@Serializable
data class CreateResultEnvelope(
    val key: String? = null,
    val url: String? = null,
    val error: String? = null,
    val warning: String? = null,
    val pending: Boolean = false,
)
