// A stand-in for the Turma hub server (see StandInHub.kt): filing a ticket on a site. The hub asks a
// host of the site, so create metadata and a ticket's outcome are pending once before they are ready.
package work.turma.hub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Per site: its projects (key → name), the work types every project takes, and the tickets filed. */
class Tickets {
    val projects: Map<String, MutableMap<String, String>> = mapOf(
        "acme" to mutableMapOf("API" to "Platform API", "WEB" to "Web app"),
        "globex" to mutableMapOf("ML" to "Models"),
    )
    val types = mapOf("10001" to "Task", "10002" to "Story", "10004" to "Bug")
    val labels = listOf("backend", "frontend", "bug")

    /** Filed tickets by site, as the board lists them (JiraTicket objects). */
    val filed: MutableMap<String, MutableList<JsonObject>> = mutableMapOf()

    /** Files a To Do ticket of [project] on [site], numbered after those filed before; [extra] fields join it. */
    fun file(site: String, project: String, summary: String, vararg extra: Pair<String, String>): JsonObject {
        val list = filed.getOrPut(site) { mutableListOf() }
        return buildJsonObject {
            put("key", "$project-${101 + list.size}")
            put("summary", summary)
            put("status", "To Do")
            put("statusCategory", "new")
            extra.forEach { (k, v) -> put(k, v) }
        }.also { list += it }
    }

    /** Create-meta questions already asked once (site + project). */
    val asked: MutableSet<String> = mutableSetOf()

    /** Ticket commands by id: the site and request, and whether they were polled once. */
    val commands: MutableMap<String, Triple<String, JsonObject, Boolean>> = mutableMapOf()

    /** The tickets on the sites before any was filed here, the last updated first (JiraTicket objects). */
    val listed: Map<String, MutableList<JsonObject>> = mapOf(
        "acme" to mutableListOf(
            ticket("WEB-7", "Login loops after token expiry", "To Do", "new"),
            ticket("API-15", "Expire idle sessions", "To Do", "new"),
            ticket("API-13", "Retry the token refresh once", "In Progress", "indeterminate"),
            ticket("API-12", "Document the error codes", "In Review", "indeterminate"),
            ticket("API-14", "Move rate limits to the session store", "To Do", "new"),
            ticket("API-10", "Session store", "In Progress", "indeterminate"),
            ticket("API-11", "Pick the session store", "Done", "done"),
            ticket("WEB-6", "Dark mode toggle", "Done", "done"),
        ),
        "globex" to mutableListOf(
            ticket("ML-3", "Benchmark the new tokenizer", "To Do", "new"),
            ticket("ML-2", "Evaluation harness", "In Progress", "indeterminate"),
        ),
    )

    /** [site]'s board: the tickets filed here, the latest first, then those it had. */
    fun board(site: String): List<JsonObject> = filed[site].orEmpty().asReversed() + listed[site].orEmpty()

    /** Replaces ticket [key] of [site] by [change] of it; false when there is no such ticket. */
    fun change(site: String, key: String, change: (JsonObject) -> JsonObject): Boolean {
        for (list in listOfNotNull(filed[site], listed[site])) {
            val i = list.indexOfFirst { it.str("key") == key }
            if (i >= 0) return true.also { list[i] = change(list[i]) }
        }
        return false
    }

    private fun ticket(key: String, summary: String, status: String, category: String) = buildJsonObject {
        put("key", key)
        put("summary", summary)
        put("status", status)
        put("statusCategory", category)
    }
}

val ticketRoutes = listOf(
    get("api/sites/{siteKey}/create-meta") {
        val site = params.getValue("siteKey")
        val project = query("project").orEmpty()
        synchronized(state) {
            val t = state.tickets
            val projects = t.projects[site] ?: return@get refused(404, "no ticket site $site")
            if (query("retry") == "1") t.asked -= "$site/$project"
            if (t.asked.add("$site/$project")) return@get json(buildJsonObject { put("pending", true) })
            json(buildJsonObject {
                when {
                    project.isEmpty() -> {
                        put("projects", JsonArray(projects.map { (k, n) -> buildJsonObject { put("key", k); put("name", n) } }))
                        put("labels", JsonArray(t.labels.map(::JsonPrimitive)))
                        put("source", "jira")
                    }
                    project in projects ->
                        put("types", JsonArray(t.types.map { (id, n) -> buildJsonObject { put("id", id); put("name", n) } }))
                    else -> put("error", "unknown project $project on $site")
                }
            })
        }
    },
    // {project, issueType, summary, description, labels} → a command on a host of the site.
    post("api/sites/{siteKey}/tickets") {
        val site = params.getValue("siteKey")
        val req = json()
        synchronized(state) {
            val projects = state.tickets.projects[site] ?: return@post refused(404, "no ticket site $site")
            val project = req.str("project")
            when {
                project !in projects -> return@post refused(400, "unknown project $project on $site")
                req.str("issueType") !in state.tickets.types -> return@post refused(400, "unknown work type ${req.str("issueType")}")
                req.str("summary").isBlank() -> return@post refused(400, "a ticket needs a summary")
            }
            val host = state.hosts.firstOrNull { it.str("org") == site && it["jira"] != null }?.str("key")
                ?: return@post refused(409, "no host of $site can reach Jira")
            val cmdId = "cmd-${state.tickets.commands.size + 1}"
            state.tickets.commands[cmdId] = Triple(site, req, false)
            json(buildJsonObject { put("ok", true); put("cmdId", cmdId); put("host", host) })
        }
    },
    // Pending on the first poll; then the ticket is filed and its key and link are the answer.
    get("api/agents/{host}/commands/{cmdId}/create-result") {
        val cmdId = params.getValue("cmdId")
        synchronized(state) {
            val (site, req, polled) = state.tickets.commands[cmdId] ?: return@get refused(404, "no command $cmdId")
            if (!polled) {
                state.tickets.commands[cmdId] = Triple(site, req, true)
                return@get json(buildJsonObject { put("pending", true) })
            }
            val ticket = state.tickets.filed[site]?.firstOrNull { it.str("cmdId") == cmdId }
                ?: state.tickets.file(site, req.str("project"), req.str("summary"), "cmdId" to cmdId)
            json(buildJsonObject { put("key", ticket.str("key")); put("url", "https://jira.example/browse/${ticket.str("key")}") })
        }
    },
)
