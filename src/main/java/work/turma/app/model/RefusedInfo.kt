/*
 * Carries a refusal as a serializable record whose defaults let decoding skip absent fields.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RefusedInfo(val at: Long = 0, val reason: String = "", val detail: String = "")
