// A stand-in for the Turma hub server, which this project does not rebuild: a plain program that
// answers the app's calls on 127.0.0.1 out of an in-memory hub ([HubState]). Each area's calls are
// a list of routes in a file of its own, joined in [StandInHub.routes].
package work.turma.hub

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One request as a route sees it: the [params] its pattern named, and the hub's [state]. */
class Call(val request: RecordedRequest, val params: Map<String, String>, val state: HubState) {
    val body: String by lazy { request.body.readUtf8() }

    fun json(): JsonObject = Json.parseToJsonElement(body).jsonObject

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
}

/** One call the hub answers: [method] on [pattern] ("api/agents/{host}/..."); [open] calls need no sign-in. */
class Route(val method: String, val pattern: String, val open: Boolean, val answer: Call.() -> MockResponse)

fun get(pattern: String, open: Boolean = false, answer: Call.() -> MockResponse) = Route("GET", pattern, open, answer)
fun post(pattern: String, open: Boolean = false, answer: Call.() -> MockResponse) = Route("POST", pattern, open, answer)
fun put(pattern: String, answer: Call.() -> MockResponse) = Route("PUT", pattern, false, answer)
fun delete(pattern: String, answer: Call.() -> MockResponse) = Route("DELETE", pattern, false, answer)

fun json(body: JsonElement, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

/** `{"ok":true}` */
fun ok(): MockResponse = json(buildJsonObject { put("ok", true) })

/** `{"ok":false,"error":…}` with [code]. */
fun refused(code: Int, error: String): MockResponse = json(buildJsonObject { put("ok", false); put("error", error) }, code)

class StandInHub(val state: HubState = HubState()) {

    val routes: List<Route> = accountRoutes + fleetRoutes + bootRoutes + chatRoutes + sessionRoutes + actionRoutes + ticketRoutes + terminalRoutes + calendarRoutes + meetingRoutes + boardRoutes

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }

    /** The base URL, ending in '/'. */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    fun start(port: Int = 0): StandInHub = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty().filter { it.isNotEmpty() }
        for (r in routes) {
            if (r.method != request.method) continue
            val params = match(r.pattern, segments) ?: continue
            if (!r.open && !state.signedIn(request.getHeader("Cookie"))) return refused(401, "not signed in")
            return r.answer(Call(request, params, state))
        }
        return refused(404, "the stand-in hub has no ${request.method} ${request.path}")
    }

    private fun match(pattern: String, segments: List<String>): Map<String, String>? {
        val parts = pattern.split('/')
        if (parts.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in parts.zip(segments)) {
            if (p.startsWith('{') && p.endsWith('}')) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }
}

/** Runs the stand-in hub on 127.0.0.1 (port from the first argument, else any free one) until killed. */
fun main(args: Array<String>) {
    val hub = StandInHub().start(args.firstOrNull()?.toInt() ?: 0)
    println("Stand-in hub on ${hub.url}; account ${HubState.USER} / ${HubState.PASSWORD}")
    Thread.currentThread().join()
}
