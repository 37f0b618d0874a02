/*
 * Holds a serializable hint: a label, a reason and an optional suggested answer.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when the input omits these fields.
 */
@Serializable
data class AttentionHint(
    val label: String = "",
    val why: String = "",
    val suggestedAnswer: String? = null,
)
