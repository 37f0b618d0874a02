/*
 * Serializable id-and-name pair; defaults let decoding omit either field.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateType(
    val id: String = "",
    val name: String = ""
)
