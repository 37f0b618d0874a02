// A stand-in for the Turma hub server (see StandInHub.kt): the dashboard's actions. Each one
// changes the in-memory fleet at once, as the host would report it after doing the work, so the
// next fleet read shows it.
package work.turma.hub

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

val actionRoutes = listOf(
    // Spawn: a running session in the body's repo (blank: the repos root), on a branch of its own.
    post("api/agents/{host}/sessions") {
        val req = json()
        val repo = req.str("repo")
        val id = newId("s")
        val session = buildJsonObject {
            put("id", id)
            put("repo", repo)
            put("root", repo.isEmpty())
            put("status", "running")
            put("branch", if (repo.isEmpty()) "" else "turma/$id")
            put("createdAt", Instant.now().toString())
            for (k in listOf("label", "model", "permissionMode", "modelSource", "agentType")) put(k, req.str(k))
            req["uploadIds"]?.let { put("uploadIds", it) }
        }
        onHost { it.with("sessions" to JsonArray(it.list("sessions") + session)) }
            ?: json(buildJsonObject { put("ok", true); put("id", id) })
    },
    // Upload: the bytes are taken and forgotten; the id is what a spawn attaches.
    post("api/agents/{host}/uploads") {
        if (request.bodySize <= 0) refused(400, "empty upload")
        else json(buildJsonObject { put("ok", true); put("uploadId", newId("up")) })
    },
    // Resume: the transcript leaves its repo's resumable list and runs as a new session.
    post("api/agents/{host}/transcripts/{tid}/resume") {
        val tid = params.getValue("tid")
        var found: JsonObject? = null
        val id = newId("s")
        onHost { host ->
            val repos = host.list("repos").map { r ->
                val ro = r.jsonObject
                val hit = ro.list("resumable").firstOrNull { it.jsonObject.str("transcriptId") == tid } ?: return@map r
                found = ro
                ro.with("resumable" to JsonArray(ro.list("resumable") - hit))
            }
            val repo = found ?: return@onHost host
            val hit = repo.list("resumable").first { it.jsonObject.str("transcriptId") == tid }.jsonObject
            val session = buildJsonObject {
                put("id", id)
                put("repo", repo.str("name"))
                put("status", "running")
                put("transcriptId", tid)
                put("label", hit.str("name"))
                put("agentType", hit.str("agentType"))
                put("worktreePath", runCatching { json().str("cwd") }.getOrDefault("").ifEmpty { hit.str("cwd") })
                put("createdAt", Instant.now().toString())
            }
            host.with("repos" to JsonArray(repos), "sessions" to JsonArray(host.list("sessions") + session))
        } ?: if (found == null) refused(404, "no transcript $tid") else json(buildJsonObject { put("ok", true); put("id", id) })
    },
    // Prune: the repo's stopped sessions whose pull requests are all merged lose their worktrees.
    post("api/agents/{host}/repos/{repo}/prune") {
        val repo = params.getValue("repo")
        onHost { host ->
            host.with("sessions" to JsonArray(host.list("sessions").filterNot { s ->
                val so = s.jsonObject
                val prs = so.list("prs").map { it.jsonObject.str("state") }
                so.str("repo") == repo && so.str("status") == "stopped" && prs.isNotEmpty() && prs.all { it == "merged" }
            }))
        } ?: ok()
    },
    // Delete repo: the repo and its sessions go, and a done delete record says what went.
    delete("api/agents/{host}/repos/{repo}") {
        val repo = params.getValue("repo")
        var known = false
        onHost { host ->
            known = host.list("repos").any { it.jsonObject.str("name") == repo && !it.jsonObject.bool("root") }
            if (!known) return@onHost host
            val gone = host.list("sessions").count { it.jsonObject.str("repo") == repo }
            val record = buildJsonObject {
                put("repo", repo)
                put("status", "done")
                put("summary", "deleted $repo and $gone session worktree${if (gone == 1) "" else "s"}")
                put("at", Instant.now().toString())
            }
            host.with(
                "repos" to JsonArray(host.list("repos").filterNot { it.jsonObject.str("name") == repo }),
                "sessions" to JsonArray(host.list("sessions").filterNot { it.jsonObject.str("repo") == repo }),
                "repoDeletes" to JsonArray(host.list("repoDeletes").filterNot { it.jsonObject.str("repo") == repo } + record),
            )
        } ?: if (known) ok() else refused(404, "no repo $repo")
    },
    // Restart agent: the agent comes back at once, with a new start time.
    post("api/agents/{host}/restart") {
        var online = false
        onHost { host ->
            online = host.bool("online")
            if (online) host.with("startedAt" to JsonPrimitive(Instant.now().toString())) else host
        } ?: if (online) ok() else refused(409, "the host is offline")
    },
    // Clone: done at once; the repo joins the host's repos under the last part of its name.
    post("api/agents/{host}/clones") {
        val req = json()
        val name = req.str("repo").trimEnd('/').substringAfterLast('/').substringAfterLast(':').removeSuffix(".git")
        var exists = false
        onHost { host ->
            exists = host.list("repos").any { it.jsonObject.str("name") == name }
            if (exists) return@onHost host
            val clone = buildJsonObject {
                put("repo", req.str("repo"))
                put("name", name)
                put("status", "done")
                put("startedAt", Instant.now().toString())
            }
            host.with(
                "clones" to JsonArray(host.list("clones") + clone),
                "repos" to JsonArray(host.list("repos") + buildJsonObject { put("name", name) }),
            )
        } ?: if (exists) refused(409, "$name is already on the host") else ok()
    },
    // By branch: stop, remove (a stopped session's worktree), and its UI's start, open and stop.
    post("api/agents/{host}/branches/{branch}/{action}") {
        val branch = params.getValue("branch")
        val action = params.getValue("action")
        var error: String? = "no session on $branch"
        onHost { host ->
            val s = host.list("sessions").firstOrNull { it.jsonObject.str("branch") == branch }?.jsonObject
                ?: return@onHost host
            error = null
            val running = s.str("status") == "running"
            val changed: JsonObject? = when (action) {
                "stop" -> if (running) s.with("status" to JsonPrimitive("stopped"), "stoppedAt" to JsonPrimitive(Instant.now().toString())) else s
                "remove" -> if (running) { error = "$branch is still running"; s } else null
                "ui-start" -> s.with("uiRunning" to JsonPrimitive(true))
                "ui-open" -> { if (!s.bool("uiRunning")) error = "the UI of $branch is not running"; s }
                "ui-stop" -> s.with("uiRunning" to JsonPrimitive(false))
                else -> { error = "unknown action $action"; s }
            }
            host.with("sessions" to JsonArray(host.list("sessions").mapNotNull { if (it.jsonObject === s) changed else it }))
        } ?: error?.let { refused(409, it) } ?: ok()
    },
    // By session id: kill (a queued one is dropped), start, restart, resume and delete.
    post("api/agents/{host}/sessions/{sessionId}/{action}") {
        val id = params.getValue("sessionId")
        val action = params.getValue("action")
        var error: String? = "no session $id"
        onHost { host ->
            val s = host.list("sessions").firstOrNull { it.jsonObject.str("id") == id }?.jsonObject ?: return@onHost host
            error = null
            val now = JsonPrimitive(Instant.now().toString())
            val changed: JsonObject? = when (action) {
                "kill" -> if (s.str("status") == "queued") null else s.with("status" to JsonPrimitive("stopped"), "stoppedAt" to now)
                "start", "resume", "restart" -> s.with("status" to JsonPrimitive("running"), "createdAt" to now)
                "delete" -> null
                else -> { error = "unknown action $action"; s }
            }
            host.with("sessions" to JsonArray(host.list("sessions").mapNotNull { if (it.jsonObject === s) changed else it }))
        } ?: error?.let { refused(404, it) } ?: ok()
    },
)

/** Applies [change] to the call's `{host}`; null when done, else a 404 answer for an unknown host. */
private fun Call.onHost(change: (JsonObject) -> JsonObject): okhttp3.mockwebserver.MockResponse? {
    val key = params.getValue("host")
    return if (state.updateHost(key, change)) null else refused(404, "no host $key")
}

private fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().take(8)

private fun JsonObject.bool(name: String): Boolean = (this[name] as? JsonPrimitive)?.content == "true"
