/*
 * Declares a serializable record of text fields, a role list and two flags.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from decoded input become empty or false.
 */
@Serializable
data class Me(
    val kind: String = "",
    val name: String = "",
    val source: String = "",
    val roles: List<String> = emptyList(),
    val tenant: Boolean = false,
    val adminOnly: Boolean = false,
)
