// A stand-in for the Turma hub server (see StandInHub.kt): the sessions tab's calls. Listed before
// the dashboard's actions, whose `sessions/{sessionId}/{action}` would take them otherwise.
package work.turma.hub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

val sessionRoutes = listOf(
    // Rename and summary: the session's field is set.
    post("api/agents/{host}/sessions/{sessionId}/label") { setField("label") },
    post("api/agents/{host}/sessions/{sessionId}/summary") { setField("summary") },
    // Migrate: the session leaves its host and runs on the target host.
    post("api/agents/{host}/sessions/{sessionId}/migrate") {
        val target = json().str("host")
        val id = params.getValue("sessionId")
        synchronized(state) {
            val from = state.hosts.firstOrNull { it.str("key") == params["host"] } ?: return@post refused(404, "no host ${params["host"]}")
            val s = from.list("sessions").firstOrNull { it.jsonObject.str("id") == id } ?: return@post refused(404, "no session $id")
            if (state.hosts.none { it.str("key") == target }) return@post refused(404, "no host $target")
            state.updateHost(from.str("key")) { it.with("sessions" to JsonArray(it.list("sessions") - s)) }
            state.updateHost(target) { it.with("sessions" to JsonArray(it.list("sessions") + s)) }
        }
        ok()
    },
    // Resume by id: a closed session runs again under its id; any other goes on to the dashboard's route.
    post("api/agents/{host}/sessions/{sessionId}/resume") {
        val id = params.getValue("sessionId")
        var found = false
        state.updateHost(params.getValue("host")) { host ->
            val c = host.list("closedSessions").firstOrNull { it.jsonObject.str("id") == id }?.jsonObject ?: return@updateHost host
            found = true
            host.with(
                "closedSessions" to JsonArray(host.list("closedSessions") - c),
                "sessions" to JsonArray(host.list("sessions") + c.with("status" to JsonPrimitive("running"), "label" to JsonPrimitive(c.str("name")))),
            )
        }
        if (found) ok() else actionRoutes.last().answer(this)
    },
    // Archive: the host's closed sessions and resumable transcripts, by transcript.
    get("api/agents/{host}/archive") {
        val host = synchronized(state) { state.hosts.firstOrNull { it.str("key") == params["host"] } } ?: return@get refused(404, "no host ${params["host"]}")
        json(buildJsonObject {
            put("sessions", JsonArray(ended(host).map { co ->
                buildJsonObject { put("transcriptId", co.str("transcriptId")); put("repo", co.str("repo")); put("summary", co.str("name")) }
            }))
        })
    },
    // History search: the hosts' ended sessions and resumable transcripts whose name mentions the query, by repo.
    get("api/search") {
        val q = query("q").orEmpty().trim()
        val hits = synchronized(state) {
            state.hosts.flatMap { h -> ended(h).map { h.str("key") to it } }
        }.filter { q.isNotEmpty() && it.second.str("name").contains(q, ignoreCase = true) }
        json(buildJsonObject {
            put("query", q)
            put("groups", JsonArray(hits.groupBy { it.second.str("repo") }.map { (repo, ms) ->
                buildJsonObject {
                    put("repo", repo)
                    put("matches", JsonArray(ms.map { (host, c) ->
                        buildJsonObject { put("host", host); put("transcriptId", c.str("transcriptId")); put("text", c.str("name")) }
                    }))
                }
            }))
        })
    },
)

private fun Call.setField(name: String) = if (
    state.updateSession(params.getValue("host"), params.getValue("sessionId")) { it.with(name to JsonPrimitive(json().str(name))) }
) ok() else refused(404, "no session ${params["sessionId"]}")

/** A host's closed sessions and its repos' resumable transcripts. */
private fun ended(host: JsonObject): List<JsonObject> =
    (host.list("closedSessions") + host.list("repos").flatMap { it.jsonObject.list("resumable") }).map { it.jsonObject }
