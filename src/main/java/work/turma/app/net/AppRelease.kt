package work.turma.app.net

import kotlinx.serialization.Serializable

/** The newest release of the app the hub offers, and the oldest one it still serves. */
@Serializable
data class AppRelease(
    val version: String = "",
    val versionCode: Int = 0,
    val downloadUrl: String = "",
    val minVersionCode: Int = 0,
)
