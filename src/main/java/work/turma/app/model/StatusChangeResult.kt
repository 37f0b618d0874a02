/*
 * Holds a status-change outcome; all fields have defaults, so decoding tolerates missing keys.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusChangeResult(
    val pending: Boolean = false,
    val ok: Boolean = false,
    val error: String? = null,
    val status: String? = null,
    val statusCategory: String? = null
)
