/*
 * Serializable holder of a list of names and a role string, both empty by default when absent.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetingFocus(
    val names: List<String> = emptyList(),
    val role: String = ""
)
