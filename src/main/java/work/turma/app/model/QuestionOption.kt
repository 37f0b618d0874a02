/*
 * One answer choice with label, description and preview text, each defaulting to empty.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOption(
    val label: String = "",
    val description: String = "",
    val preview: String = "",
)
