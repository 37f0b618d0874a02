// A stand-in for the Turma hub server (see StandInHub.kt): a session's terminal page, for the
// hub_session cookie, and the run trace of a dsh transcript.
package work.turma.hub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse

val terminalRoutes = listOf(
    // The page a WebView shows; a session no host runs has none.
    get("term/{sid}") {
        val sid = params.getValue("sid")
        val known = synchronized(state) { state.hosts.any { h -> h.list("sessions").any { it.jsonObject.str("id") == sid } } }
        if (!known) refused(404, "no session $sid")
        else MockResponse().setHeader("Content-Type", "text/html")
            .setBody("<html><head><title>Terminal $sid</title></head><body><pre id=\"term\"></pre></body></html>")
    },
    get("api/agents/{host}/transcripts/{tid}/trajectory") {
        trajectories[params.getValue("tid")]?.let { json(Json.parseToJsonElement(it)) }
            ?: refused(404, "no trajectory for ${params.getValue("tid")}")
    },
)

/** The run traces the stand-in knows, by transcript id. */
private val trajectories = mapOf(
    "t-0417" to """
{"transcriptId": "t-0417", "title": "fix-token-refresh", "model": "qwen3-coder-30b",
 "startedAt": 1700000000000, "endedAt": 1700000094000, "durationMs": 94000,
 "totals": {"turns": 2, "steps": 5, "toolCalls": 3, "errors": 1,
            "tokens": {"input": 48200, "output": 3100, "cacheRead": 120000, "cacheWrite": 0}},
 "turns": [
   {"turn": 1, "reason": "tool_use", "steps": 3, "tokens": {"input": 30100, "output": 1900},
    "calls": [{"name": "read_file", "args": "src/auth/refresh.ts", "ok": true, "durationMs": 40},
              {"name": "run_tests", "args": "npm test -- refresh", "ok": false, "error": true, "durationMs": 12400}]},
   {"turn": 2, "reason": "end_turn", "steps": 2, "tokens": {"input": 18100, "output": 1200},
    "calls": [{"name": "edit_file", "args": "src/auth/refresh.ts", "ok": true, "durationMs": 85}]}
 ]}
""",
)
