/*
 * Serializable number, label and selected flag; the defaults (0, empty, false) let absent keys
 * decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PaneOption(
    val number: Int = 0,
    val label: String = "",
    val selected: Boolean = false,
)
