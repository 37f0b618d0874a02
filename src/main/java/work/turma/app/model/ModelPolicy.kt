package work.turma.app.model

import kotlinx.serialization.Serializable

/** Per channel, the default model and the models allowed. Absent maps decode as empty. */
@Serializable
data class ModelPolicy(
    val defaults: Map<String, String> = emptyMap(),
    val allowed: Map<String, List<String>> = emptyMap(),
)
