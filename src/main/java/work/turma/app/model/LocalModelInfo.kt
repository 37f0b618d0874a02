package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode without error.
 */
@Serializable
data class LocalModelInfo(
    val available: Boolean = false, // whether a local model is available
    val model: String? = null, // name of the model in use on the device
    val contextTokens: Int? = null, // context size in tokens
    val models: List<LocalModelOption> = emptyList(), // the available models
    val defaultModel: String? = null // the device's default model
)
