// A stand-in for the Turma hub server (see StandInHub.kt): the chat with a session. The hub keeps
// each session's transcript, relays it over the live WebSocket, takes the operator's input and
// settings for the host, and hands over the files the host sends. No agent runs here: what the
// operator types joins the transcript, and nothing answers it.
// These routes go before the dashboard's: its `sessions/{sessionId}/{action}` would take them.
package work.turma.hub

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** Per session ("host/session"): its transcript, the live sockets on it, the interrupts it got, and
 *  the files its host can hand over (ref → bytes). */
class Chats {
    private val transcripts = mutableMapOf("acme:build-01/s-101" to seedTranscript())
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val tokens = mutableSetOf<String>()
    private var seq = 0

    /** Sessions interrupted, in order. */
    val interrupts = mutableListOf<String>()

    /** Files the hosts can send, by ref; a ref is ready once its hand-over was asked for. */
    val files = mutableMapOf<String, ByteArray>()
    private val handedOver = mutableSetOf<String>()

    @Synchronized
    fun transcript(key: String): List<JsonObject> = transcripts[key].orEmpty().toList()

    /** Adds an entry of [role] with [blocks] to [key]'s transcript and sends it to its live sockets. */
    @Synchronized
    fun append(key: String, role: String, blocks: List<JsonObject>) {
        val entry = buildJsonObject { put("id", "e-${++seq}"); put("role", role); put("blocks", JsonArray(blocks)) }
        transcripts.getOrPut(key) { mutableListOf() } += entry
        send(key, buildJsonObject { put("type", "tail"); put("entries", JsonArray(listOf(entry))) })
    }

    /** Sends [frame] to every live socket on [key]. */
    @Synchronized
    fun send(key: String, frame: JsonObject) {
        sockets[key].orEmpty().forEach { it.send(frame.toString()) }
    }

    @Synchronized
    fun mint(): String = UUID.randomUUID().toString().also { tokens += it }

    @Synchronized
    fun redeem(token: String?): Boolean = tokens.remove(token)

    @Synchronized
    fun join(key: String, ws: WebSocket) {
        sockets.getOrPut(key) { mutableListOf() } += ws
        ws.send(buildJsonObject { put("type", "tail"); put("seed", true); put("entries", JsonArray(transcripts[key].orEmpty())) }.toString())
    }

    @Synchronized
    fun leave(key: String, ws: WebSocket) {
        sockets[key]?.remove(ws)
    }

    /** The state of file [ref]'s hand-over: pending when first asked, ready after. */
    @Synchronized
    fun handOver(ref: String): JsonObject = buildJsonObject {
        val bytes = files[ref]
        when {
            bytes == null -> { put("state", "error"); put("error", "the host has no file $ref") }
            handedOver.add(ref) -> put("state", "pending")
            else -> { put("state", "ready"); put("size", bytes.size) }
        }
    }

    @Synchronized
    fun handedOver(ref: String): ByteArray? = files[ref]?.takeIf { ref in handedOver }
}

private fun text(t: String) = buildJsonObject { put("t", "text"); put("text", t) }

private fun seedTranscript(): MutableList<JsonObject> = Json.parseToJsonElement(
    """
[
  {"id": "s101-1", "role": "user", "blocks": [{"t": "text", "text": "Add rate limits to the public API: 100 requests a minute per token."}]},
  {"id": "s101-2", "role": "assistant", "blocks": [
    {"t": "thinking", "text": "The limiter belongs in the middleware chain, before auth."},
    {"t": "text", "text": "I'll add a token-bucket limiter to the middleware."},
    {"t": "tool_use", "id": "tu-1", "name": "Bash", "input": {"command": "go test ./middleware/..."}}
  ]},
  {"id": "s101-3", "role": "user", "blocks": [{"t": "tool_result", "toolUseId": "tu-1", "text": "ok  api/middleware  0.41s"}]},
  {"id": "s101-4", "role": "assistant", "blocks": [{"t": "text", "text": "The limiter is in place and its tests pass."}]}
]
""",
).jsonArray.map { it.jsonObject }.toMutableList()

private val Call.chatKey get() = params.getValue("host") + "/" + params.getValue("sessionId")

/** Changes session `{sessionId}` of `{host}` by [change]; a 404 answer when there is no such session. */
private fun Call.onSession(change: (JsonObject) -> JsonObject): MockResponse? =
    if (state.updateSession(params.getValue("host"), params.getValue("sessionId"), change)) null
    else refused(404, "no session ${params.getValue("sessionId")} on ${params.getValue("host")}")

/** The session's live pane with [kv] set. */
private fun JsonObject.withLive(vararg kv: Pair<String, kotlinx.serialization.json.JsonElement>): JsonObject =
    with("session" to ((this["session"] as? JsonObject) ?: JsonObject(emptyMap())).with(*kv))

val chatRoutes = listOf(
    get("api/ws-token") { json(buildJsonObject { put("token", state.chats.mint()); put("expiresInSec", 60) }) },
    // The live tail: the transcript as a seed, then each new entry and turn. The one-time token signs it in.
    get("api/agents/{host}/sessions/{sessionId}/live", open = true) {
        if (!state.chats.redeem(query("token"))) return@get refused(401, "bad live token")
        val key = chatKey
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = state.chats.join(key, webSocket)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                state.chats.leave(key, webSocket)
                webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = state.chats.leave(key, webSocket)
        })
    },
    // Input: it joins the transcript; it also answers the open question, if any.
    post("api/agents/{host}/sessions/{sessionId}/input") {
        val req = json()
        onSession { s ->
            s.withLive("question" to JsonPrimitive(""), "questionOptions" to JsonArray(emptyList()),
                "questionOptionsRich" to JsonArray(emptyList()))
        } ?: run {
            val uploads = req["uploadIds"]?.jsonArray.orEmpty().map { "📎 ${(it as JsonPrimitive).content}" }
            state.chats.append(chatKey, "user", (listOf(req.str("text")) + uploads).filter { it.isNotEmpty() }.map(::text))
            ok()
        }
    },
    // Interrupt: the turn under way ends.
    post("api/agents/{host}/sessions/{sessionId}/interrupt") {
        onSession { it.withLive("paneBusy" to JsonPrimitive(false)) } ?: run {
            synchronized(state.chats) { state.chats.interrupts += chatKey }
            state.chats.send(chatKey, buildJsonObject { put("type", "turn"); put("text", "") })
            ok()
        }
    },
    post("api/agents/{host}/sessions/{sessionId}/model") {
        val model = json().str("model")
        onSession { it.with("model" to JsonPrimitive(model)) } ?: ok()
    },
    post("api/agents/{host}/sessions/{sessionId}/mode") {
        val mode = json().str("permissionMode")
        onSession { it.with("permissionMode" to JsonPrimitive(mode)) } ?: ok()
    },
    // Model source: "local" only on a host with a local model.
    post("api/agents/{host}/sessions/{sessionId}/model-source") {
        val source = json().str("modelSource")
        val host = synchronized(state) { state.hosts.firstOrNull { it.str("key") == params.getValue("host") } }
        val local = (host?.get("localModel") as? JsonObject)?.get("available")?.toString() == "true"
        if (source == "local" && !local) refused(409, "this host has no local model")
        else onSession { it.with("modelSource" to JsonPrimitive(source)) } ?: ok()
    },
    // Pane prompt: the picked option closes the dialog; an answer to another dialog is refused.
    post("api/agents/{host}/sessions/{sessionId}/pane-prompt") {
        val req = json()
        var error: String? = null
        onSession { s ->
            val prompt = (s["session"] as? JsonObject)?.get("panePrompt") as? JsonObject
            val dialog = req.str("dialogId")
            error = when {
                prompt == null -> "no prompt is open"
                dialog.isNotEmpty() && dialog != prompt.str("id") -> "the prompt changed"
                prompt.list("options").none { it.jsonObject.str("number") == req.str("optionNumber") } -> "no such option"
                else -> null
            }
            if (error == null) s.with("session" to (s["session"] as JsonObject).filterKeys { it != "panePrompt" }.let(::JsonObject)) else s
        } ?: error?.let { refused(409, it) } ?: ok()
    },
    get("api/agents/{host}/sessions/{sessionId}/sendfile/{ref}/status") { json(state.chats.handOver(params.getValue("ref"))) },
    get("api/agents/{host}/sessions/{sessionId}/sendfile/{ref}") {
        val bytes = state.chats.handedOver(params.getValue("ref")) ?: return@get refused(404, "not handed over")
        MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(bytes))
    },
)
