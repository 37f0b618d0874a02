// A stand-in for the Turma hub server (see StandInHub.kt): sign-in with its one account, by password
// or single sign-on, sign-out, and who is signed in.
package work.turma.hub

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

/** Single sign-on codes handed to the app's redirect, each good for one session token. */
private val oidcCodes = ConcurrentHashMap<String, String>()

val accountRoutes = listOf(
    // {"username","password"} → 204 with the hub_session cookie; 401 for anything else.
    post("api/login", open = true) {
        val body = runCatching { json() }.getOrNull()
        val user = body?.get("username")?.jsonPrimitive?.contentOrNull
        val password = body?.get("password")?.jsonPrimitive?.contentOrNull
        if (user != HubState.USER || password != HubState.PASSWORD) refused(401, "wrong username or password")
        else ok().addHeader("Set-Cookie", "hub_session=${state.signIn()}; Path=/; HttpOnly")
    },
    // Single sign-on, with the stand-in as its own identity provider: its sign-in page signs the one
    // account in at once and sends the browser back to the app with a code for the session.
    get("api/oidc/config", open = true) {
        json(buildJsonObject { put("enabled", true); put("access", "groups") })
    },
    get("api/oidc/login", open = true) {
        val back = query("redirect_uri")
        if (back.isNullOrEmpty()) refused(400, "no redirect_uri")
        else {
            val code = UUID.randomUUID().toString().also { oidcCodes[it] = state.signIn() }
            MockResponse().setResponseCode(302).setHeader("Location", "$back?code=$code&state=${query("state").orEmpty()}")
        }
    },
    post("api/oidc/token", open = true) {
        val code = runCatching { json()["code"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        val token = code?.let { oidcCodes.remove(it) }
        if (token == null) refused(401, "unknown code")
        else ok().addHeader("Set-Cookie", "hub_session=$token; Path=/; HttpOnly")
    },
    post("api/logout", open = true) {
        state.signOut(request.getHeader("Cookie"))
        ok()
    },
    get("api/me") {
        json(buildJsonObject {
            put("kind", "user")
            put("name", HubState.NAME)
            put("source", "password")
            put("roles", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("member")) })
        })
    },
)
