/*
 * Describes a serializable pr_link block whose number arrives as raw JSON, so decoding tolerates
 * strings, objects or absent values, and prNumber reduces it to an Int.
 */
package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

@Serializable
@SerialName("pr_link")
data class PrLinkBlock(
    val url: String = "",
    val number: JsonElement? = null,
    val repo: String = "",
) : Block() {
    // Only non-string primitives count as a PR number; anything else yields 0.
    val prNumber: Int get() = (number as? JsonPrimitive)?.let { if (it.isString) null else it.intOrNull }
        ?: 0
}
