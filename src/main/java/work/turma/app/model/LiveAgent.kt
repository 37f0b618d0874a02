/*
 * Serializable agent record; every field has a default, so missing keys still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LiveAgent(
    val type: String = "",
    val label: String = "",
    val kind: String = "",
    val startedAt: Long? = null,
    val eta: Long? = null,
)
