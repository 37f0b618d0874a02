package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The hosted (dsh pool) model catalogue: whether it is available, the models it offers, the default model and its
 * context size. Every field has a default, so a payload that leaves any of them out still decodes.
 */
@Serializable
data class DshInfo(
    val available: Boolean = false,
    val models: List<LocalModelOption> = emptyList(),
    val defaultModel: String? = null,
    val contextTokens: Int? = null,
)
