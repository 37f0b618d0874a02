// A stand-in for the Turma hub server (see StandInHub.kt): sign-in with its one account, sign-out,
// and who is signed in.
package work.turma.hub

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

val accountRoutes = listOf(
    // {"username","password"} → 204 with the hub_session cookie; 401 for anything else.
    post("api/login", open = true) {
        val body = runCatching { json() }.getOrNull()
        val user = body?.get("username")?.jsonPrimitive?.contentOrNull
        val password = body?.get("password")?.jsonPrimitive?.contentOrNull
        if (user != HubState.USER || password != HubState.PASSWORD) refused(401, "wrong username or password")
        else ok().addHeader("Set-Cookie", "hub_session=${state.signIn()}; Path=/; HttpOnly")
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
