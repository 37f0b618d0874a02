/*
 * Serializable data holding an optional color slot and an optional auto flag, both null by
 * default.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class OrgColorRequest(
    val slot: Int? = null,
    val auto: Boolean? = null,
)
