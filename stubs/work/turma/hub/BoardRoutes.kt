// A stand-in for the Turma hub server (see StandInHub.kt): the board of each ticket site. Its tickets
// are the site's ([Tickets]); reading one in full and changing its status are asked of a host, so they
// are pending once. The flags, pins, queue and epics are sections of the fleet read ([HubState.hubWide]);
// a session started on a ticket joins its host's sessions, on a branch named after the ticket.
package work.turma.hub

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** The policy a site's sessions run under until it saves its own. */
const val DEFAULT_POLICY = "Ask before running commands outside the worktree.\nNever push to the default branch."

/** The statuses of every site's tickets, the repos of each org, the tickets' descriptions and comments
 *  ("site/key"), the saved permission policies, and the status commands and issue reads on their way. */
class Board {
    val statuses: List<JsonObject> = listOf("11" to "To Do" to "new", "21" to "In Progress" to "indeterminate",
        "31" to "In Review" to "indeterminate", "41" to "Done" to "done").map { (idName, category) ->
        buildJsonObject { put("id", idName.first); put("name", idName.second); put("category", category) }
    }
    val repos = mapOf("acme" to listOf("api", "web", "docs"), "globex" to listOf("models"))
    val details: Map<String, JsonObject> = mapOf("acme/API-13" to Json.parseToJsonElement(
        """{"description": "The refresh fails once after a deploy; retry it before signing the user out.",
            "comments": [{"author": "Ana Prado", "body": "Seen twice this week.", "created": "2025-06-02 09:14"}]}""",
    ).jsonObject)
    val policies = mutableMapOf<String, String>()
    val commands = mutableMapOf<String, Triple<String, String, JsonObject>>()
    val polled = mutableSetOf<String>()
    val asked = mutableSetOf<String>()

    /** The fleet read's board sections as the hub starts: acme starts tickets on its own, one ticket is
     *  pinned to a host, two wait in the queue, and the epic API-10 runs in two waves. */
    fun startingSections(now: Long): JsonObject = Json.parseToJsonElement("""{
      "autoStartOrgs": {"acme": true},
      "modelPolicy": {"defaults": {"claude": "claude-sonnet-4-20250514"},
                      "allowed": {"claude": ["claude-sonnet-4-20250514", "claude-opus-4-1-20250805"]}},
      "ticketAgents": {"acme/API-13": {"host": "acme:build-01", "at": ${now - 3_600_000}}},
      "ticketQueue": [
        {"siteKey": "acme", "issueKey": "WEB-7", "source": "auto", "queuedAt": ${now - 600_000}, "position": 1, "reason": "capacity"},
        {"siteKey": "acme", "issueKey": "API-15", "source": "auto", "queuedAt": ${now - 300_000}, "position": 2, "reason": "epic-cap"}
      ],
      "triagePolicies": {"acme": {"minPriority": "Medium", "excludeTypes": ["Epic"], "rateMax": 2}},
      "epicRuns": {"acme/API-10": {"epicKey": "API-10", "siteKey": "acme", "state": "running",
        "children": ["API-11", "API-13", "API-15", "API-14"], "waves": [["API-11", "API-13", "API-15"], ["API-14"]],
        "doneChildren": ["API-11"], "childTitles": {"API-11": "Pick the session store"}, "maxConcurrent": 2,
        "startedAt": ${now - 86_400_000}, "updatedAt": ${now - 600_000}}}
    }""").jsonObject
}

// The pins a ticket takes: the section of the fleet read each is kept in, and its value's field.
private val PINS = mapOf(
    "agent" to ("ticketAgents" to "host"), "model" to ("ticketModels" to "model"), "runtime" to ("ticketRuntimes" to "runtime"),
    "platform" to ("ticketPlatforms" to "platform"), "triage" to ("ticketTriageActions" to "action"),
)

val boardRoutes = listOf(
    get("api/sites/{siteKey}/tickets") { onSite { json(JsonArray(state.tickets.board(it))) } },
    get("api/sites/{siteKey}/statuses") { onSite { json(JsonArray(state.board.statuses)) } },
    get("api/sites/{siteKey}/repos") { onSite { site -> json(JsonArray(state.board.repos[site].orEmpty().map { buildJsonObject { put("name", it) } })) } },
    get("api/sites/{siteKey}/issues/{key}") {
        onTicket { site, t ->
            val key = t.str("key")
            if (state.board.asked.add("$site/$key")) return@onTicket json(buildJsonObject { put("pending", true) })
            val d = state.board.details["$site/$key"]
            json(buildJsonObject {
                put("issue", JsonObject(t + mapOf("description" to JsonPrimitive(d?.str("description").orEmpty()), "comments" to (d?.get("comments") ?: JsonArray(emptyList())))))
            })
        }
    },
    // {id, name, category} → a command on an online host of the site.
    post("api/sites/{siteKey}/issues/{key}/status") {
        val req = json()
        onTicket { site, t ->
            val status = state.board.statuses.firstOrNull { it.str("id") == req.str("id") } ?: return@onTicket refused(400, "no status ${req.str("name")} on $site")
            val host = state.onlineHost(site) ?: return@onTicket refused(409, "no online host of $site can reach Jira")
            val cmdId = "status-${state.board.commands.size + 1}"
            state.board.commands[cmdId] = Triple(site, t.str("key"), status)
            json(buildJsonObject { put("ok", true); put("cmdId", cmdId); put("host", host.str("key")) })
        }
    },
    // Pending on the first poll; then the ticket has its new status.
    get("api/agents/{host}/commands/{cmdId}/status-result") {
        val cmdId = params.getValue("cmdId")
        synchronized(state) {
            val (site, key, status) = state.board.commands[cmdId] ?: return@get refused(404, "no command $cmdId")
            if (state.board.polled.add(cmdId)) return@get json(buildJsonObject { put("pending", true) })
            state.tickets.change(site, key) { it.with("status" to status.getValue("name"), "statusCategory" to status.getValue("category")) }
            json(buildJsonObject { put("ok", true); put("status", status.str("name")); put("statusCategory", status.str("category")) })
        }
    },
    // {repo} → a running session on the ticket's pinned host, else any online host of the site; the
    // repo is cloned there first when it lacks it. The ticket leaves the queue.
    post("api/sites/{siteKey}/issues/{key}/session") {
        val repo = json().str("repo")
        onTicket { site, t ->
            val key = t.str("key")
            if (repo !in state.board.repos[site].orEmpty()) return@onTicket refused(400, "$repo is no repo of $site")
            val ref = "$site/$key"
            val pinned = state.section("ticketAgents")[ref]?.jsonObject?.str("host").orEmpty()
            val host = state.onlineHost(site, pinned)
                ?: return@onTicket refused(409, if (pinned.isEmpty()) "no online host of $site can take $key" else "$key is pinned to $pinned, which is offline")
            val needsClone = host.list("repos").none { it.jsonObject.str("name") == repo }
            val id = "s-" + UUID.randomUUID().toString().take(8)
            val session = buildJsonObject {
                put("id", id)
                put("repo", repo)
                put("status", "running")
                put("branch", key)
                put("label", "$key ${t.str("summary")}")
                put("agentType", state.section("ticketRuntimes")[ref]?.jsonObject?.str("runtime").orEmpty().ifEmpty { "claude" })
                put("model", state.section("ticketModels")[ref]?.jsonObject?.str("model").orEmpty())
                put("createdAt", Instant.now().toString())
            }
            state.updateHost(host.str("key")) {
                val repos = if (needsClone) it.list("repos") + buildJsonObject { put("name", repo) } else it.list("repos")
                it.with("repos" to JsonArray(repos), "sessions" to JsonArray(it.list("sessions") + session))
            }
            state.requeue(site) { q -> q.filterNot { it.str("issueKey") == key } }
            json(buildJsonObject { put("ok", true); put("cmdId", "start-$id"); put("host", host.str("key")); put("repo", repo); put("needsClone", needsClone) })
        }
    },
    // One of the pin objects; a blank value unpins. Triage "skip" takes the ticket out of the queue,
    // "start" puts it first.
    put("api/sites/{siteKey}/issues/{key}/pins/{pin}") {
        val body = json()
        onTicket { site, t ->
            val key = t.str("key")
            val (section, field) = PINS[params["pin"]] ?: return@onTicket refused(404, "no pin ${params["pin"]}")
            val value = body.str(field)
            if (field == "host" && value.isNotEmpty() && state.hosts.none { it.str("key") == value && it.str("org") == site }) {
                return@onTicket refused(400, "$value is no host of $site")
            }
            state.setSection(section, state.section(section) - "$site/$key" + if (value.isEmpty()) emptyMap() else mapOf("$site/$key" to body))
            when (value.takeIf { field == "action" }) {
                "skip" -> state.requeue(site) { q -> q.filterNot { it.str("issueKey") == key } }
                "start" -> state.requeue(site) { q -> q.sortedBy { if (it.str("issueKey") == key) 0 else 1 } }
            }
            ok()
        }
    },
    flagRoute("auto-start", "autoStartOrgs"),
    flagRoute("auto-merge", "autoMergeOrgs"),
    // {slot} gives the org that colour of the palette; {auto:true} gives it back an automatic one.
    put("api/sites/{siteKey}/color") {
        val body = json()
        onSite { site ->
            val slot = body["slot"]?.jsonPrimitive?.intOrNull
            val auto = body["auto"]?.jsonPrimitive?.booleanOrNull == true
            if (!auto && slot == null) return@onSite refused(400, "a colour takes a slot or auto")
            state.setSection("orgColors", state.section("orgColors") - site + if (auto || slot == null) emptyMap() else mapOf(site to JsonPrimitive(slot)))
            ok()
        }
    },
    get("api/sites/{siteKey}/permission-policy") { onSite { state.policyOf(it) } },
    // {text}: saving the default text goes back to the default.
    put("api/sites/{siteKey}/permission-policy") {
        val text = json().str("text").trim()
        onSite { site ->
            if (text.isEmpty()) return@onSite refused(400, "a permission policy can't be empty")
            if (text == DEFAULT_POLICY) state.board.policies -= site else state.board.policies[site] = text
            state.policyOf(site)
        }
    },
    // {title, idea, repo}: a host of the site files the epic at once, and the build is done.
    post("api/sites/{siteKey}/epic-builders") {
        val req = json()
        onSite { site ->
            val title = req.str("title").trim()
            val repo = req.str("repo")
            if (title.isEmpty() || req.str("idea").isBlank()) return@onSite refused(400, "an epic needs a title and an idea")
            if (repo !in state.board.repos[site].orEmpty()) return@onSite refused(400, "$repo is no repo of $site")
            val host = state.onlineHost(site) ?: return@onSite refused(409, "no online host of $site can build an epic")
            val builders = state.section("epicBuilders")
            val key = "${state.tickets.projects.getValue(site).keys.first()}-${201 + builders.size}"
            state.tickets.listed.getValue(site).add(0, buildJsonObject {
                put("key", key); put("summary", title); put("status", "To Do"); put("statusCategory", "new")
            })
            val now = System.currentTimeMillis()
            val run = buildJsonObject {
                put("id", "epic-${builders.size + 1}")
                put("siteKey", site)
                put("title", title)
                put("idea", req.str("idea"))
                put("state", "done")
                put("host", host.str("key"))
                put("repo", repo)
                put("epicKey", key)
                put("startedAt", now)
                put("updatedAt", now)
            }
            state.setSection("epicBuilders", builders + ("epic-${builders.size + 1}" to run))
            json(buildJsonObject { put("ok", true); put("run", run) })
        }
    },
)

/** {enabled} sets the site's flag in [section]. */
private fun flagRoute(path: String, section: String) = put("api/sites/{siteKey}/$path") {
    val on = json()["enabled"]?.jsonPrimitive?.booleanOrNull
    onSite { site ->
        if (on == null) return@onSite refused(400, "enabled is true or false")
        state.setSection(section, state.section(section) + (site to JsonPrimitive(on)))
        ok()
    }
}

/** [answer] for the call's `{siteKey}`, under the hub's lock; a 404 for a site with no tickets. */
private fun Call.onSite(answer: (String) -> MockResponse): MockResponse {
    val site = params.getValue("siteKey")
    return synchronized(state) { if (site in state.tickets.projects) answer(site) else refused(404, "no ticket site $site") }
}

/** [answer] for the call's `{key}`, a ticket of its site; a 404 for another key. */
private fun Call.onTicket(answer: (String, JsonObject) -> MockResponse): MockResponse = onSite { site ->
    val key = params.getValue("key")
    state.tickets.board(site).firstOrNull { it.str("key") == key }?.let { answer(site, it) } ?: refused(404, "no ticket $key on $site")
}

private fun HubState.section(name: String): Map<String, JsonElement> = hubWide[name] as? JsonObject ?: emptyMap()

private fun HubState.setSection(name: String, value: Map<String, JsonElement>) {
    hubWide = hubWide.with(name to JsonObject(value))
}

/** An online host of [site]; with [pinned], only that one. */
private fun HubState.onlineHost(site: String, pinned: String = ""): JsonObject? =
    hosts.firstOrNull { it.str("org") == site && it["online"]?.jsonPrimitive?.booleanOrNull == true && (pinned.isEmpty() || it.str("key") == pinned) }

/** [site]'s queue as [change] leaves it, numbered again from 1. */
private fun HubState.requeue(site: String, change: (List<JsonObject>) -> List<JsonObject>) {
    val all = (hubWide["ticketQueue"] as? JsonArray).orEmpty().map { it.jsonObject }
    val mine = change(all.filter { it.str("siteKey") == site }.sortedBy { it["position"]?.jsonPrimitive?.intOrNull ?: 0 })
        .mapIndexed { i, q -> q.with("position" to JsonPrimitive(i + 1)) }
    hubWide = hubWide.with("ticketQueue" to JsonArray(all.filter { it.str("siteKey") != site } + mine))
}

private fun HubState.policyOf(site: String): MockResponse = json(buildJsonObject {
    val text = board.policies[site]
    put("ok", true)
    put("text", text ?: DEFAULT_POLICY)
    put("isDefault", text == null)
    put("defaultText", DEFAULT_POLICY)
})
