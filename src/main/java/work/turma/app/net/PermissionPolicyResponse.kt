/*
 * Holds a decoded permission-policy reply; absent fields take their defaults, so ok stays false
 * unless sent.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PermissionPolicyResponse(
    val ok: Boolean = false,
    val text: String? = null,
    val isDefault: Boolean? = null,
    val defaultText: String? = null,
    val error: String = "",
)
