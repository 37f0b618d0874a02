/*
 * Serializable answer holding a required option number and an optional dialog id, null by default.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PanePromptAnswer(
    val optionNumber: Int,
    val dialogId: String? = null,
)
