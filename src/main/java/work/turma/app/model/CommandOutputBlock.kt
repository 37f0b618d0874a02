/*
 * Serializable Block subtype, tagged command_output, carrying output text plus error and
 * truncation flags; every field has a default.
 */
package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("command_output")
data class CommandOutputBlock(
    val text: String = "",
    val isError: Boolean = false,
    val truncated: Boolean = false,
) : Block()
