/*
 * Serializable record of key, source and label strings, each optional when decoding because it has
 * a default.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInfo(
    val key: String = "",
    val source: String = "",
    val label: String = "",
)
