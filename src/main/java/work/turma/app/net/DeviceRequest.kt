/*
 * Serializable data holding a token, feature strings and a platform that defaults to android.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val token: String,
    val features: List<String>,
    val platform: String = "android",
)
