/*
 * Describes one local model choice, with an optional context size in tokens.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class LocalModelOption(
    val id: String = "",
    val contextTokens: Int? = null
)
