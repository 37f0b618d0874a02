/*
 * Serializable description of a file to send. Every field has a default, so absent keys decode as
 * empty, false or zero.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SendFile(
    val name: String = "",
    val kind: String = "",
    val src: String = "",
    val html: String = "",
    val shed: Boolean = false,
    val stream: Boolean = false,
    val ref: String = "",
    val size: Long = 0,
)
