// A stand-in for the Turma hub server (see StandInHub.kt): push devices and the app release.
package work.turma.hub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

val bootRoutes = listOf(
    // {"token","features"} → the token is (re)registered with those features.
    post("api/devices") {
        val body = json()
        val token = body["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (token.isEmpty()) return@post refused(400, "no token")
        synchronized(state) { state.devices[token] = body["features"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content } }
        ok()
    },
    delete("api/devices/{token}") {
        synchronized(state) { state.devices.remove(params.getValue("token")) }
        ok()
    },
    get("api/app/release") { json(synchronized(state) { state.appRelease }) },
)

/** The release the app itself is: no update to offer. */
internal fun startingRelease(): JsonObject = buildJsonObject {
    put("version", "3.0.37")
    put("versionCode", 3000037)
    put("downloadUrl", "https://downloads.invalid/turma-3.0.37.apk")
    put("minVersionCode", 3000000)
}
