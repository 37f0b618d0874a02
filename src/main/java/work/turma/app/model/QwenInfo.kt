/*
 * Holds one serializable availability flag, which is false unless set.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class QwenInfo(
    val available: Boolean = false,
)
