// A stand-in for the Turma hub server (see StandInHub.kt): the meetings of each site as Tenir read
// them, their proposals and reviews, the daily brief and its settings, and recording a meeting on a
// host. What a route changes shows in the next fleet read, whose meeting sections come from here.
package work.turma.hub

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Per site: meetings (newest first), brief runs, the brief's schedule, focus, Tenir label and
 *  holidays; the holiday catalog, the labels no site claimed, and the kept captions by meeting. */
class Meetings(now: Long = System.currentTimeMillis()) {
    private val start: JsonObject = Json.parseToJsonElement(startingMeetingsJson(now)).jsonObject

    val meetings: MutableMap<String, MutableList<JsonObject>> = sites("meetings").mapValues { it.value.jsonArray.map { m -> m.jsonObject }.toMutableList() }.toMutableMap()
    val briefs: MutableMap<String, MutableList<JsonObject>> = sites("briefs").mapValues { it.value.jsonArray.map { b -> b.jsonObject }.toMutableList() }.toMutableMap()
    val schedules: MutableMap<String, JsonObject> = sites("schedules").mapValues { it.value.jsonObject }.toMutableMap()
    val focus: MutableMap<String, JsonObject> = sites("focus").mapValues { it.value.jsonObject }.toMutableMap()
    val labels: MutableMap<String, JsonObject> = sites("labels").mapValues { it.value.jsonObject }.toMutableMap()
    val holidays: MutableMap<String, JsonObject> = sites("holidays").mapValues { it.value.jsonObject }.toMutableMap()
    val catalog: JsonObject = start.getValue("catalog").jsonObject
    val labelMisses: JsonObject = start.getValue("labelMisses").jsonObject
    val transcripts: Map<String, JsonArray> = sites("transcripts").mapValues { it.value.jsonArray }
    private var runs = 1

    private fun sites(name: String) = start.getValue(name).jsonObject

    /** The fleet read's meeting sections. A brief being written is done by the time of this read. */
    fun sections(): Map<String, JsonElement> {
        for ((site, list) in briefs) list.replaceAll { if (it.str("status") == "running") written(site, it) else it }
        return mapOf(
            "meetingProposals" to JsonObject(meetings.mapValues { JsonArray(it.value) }),
            "dailyBriefs" to JsonObject(briefs.mapValues { JsonArray(it.value) }),
            "dailyBriefSchedules" to JsonObject(schedules),
            "meetingFocus" to JsonObject(focus),
            "meetingLabels" to JsonObject(labels),
            "meetingLabelMisses" to labelMisses,
            "holidaySettings" to JsonObject(holidays),
            "holidayCatalog" to catalog,
        )
    }

    /** A new brief run of [site], being written. */
    fun newRun(site: String, now: Long): JsonObject = buildJsonObject {
        put("runId", "run-${++runs}")
        put("status", "running")
        put("trigger", "manual")
        // A manual run briefs the site's latest daily meeting, so it lands beside that meeting's brief.
        put("meetingAt", briefs[site].orEmpty().maxOfOrNull { it["meetingAt"]?.jsonPrimitive?.content?.toLong() ?: 0L } ?: 0L)
        put("startedAt", now)
        put("host", "")
    }

    // The brief as a host would write it from the site's meetings: what was said, what waits for review.
    private fun written(site: String, run: JsonObject): JsonObject {
        val list = meetings[site].orEmpty().filter { it.str("status") == "ok" && it.str("archivedAt").ifEmpty { "0" } == "0" }
        val items = list.flatMap { m -> m.list("items").map { it.jsonObject } }
        val waiting = items.filter { it["review"] == null || it["review"] is JsonNull }
        val titles = list.joinToString("; ") { it.str("title") }
        return run.with(
            "status" to JsonPrimitive("ok"),
            "generatedAt" to JsonPrimitive(System.currentTimeMillis()),
            "model" to JsonPrimitive("stand-in"),
            "headline" to JsonPrimitive("Run ${run.str("runId").substringAfter('-')}: ${waiting.size} of ${items.size} proposals wait for review."),
            "day" to JsonPrimitive(if (titles.isEmpty()) "No meetings were read." else "Meetings read: $titles."),
            "week" to JsonPrimitive("${items.size - waiting.size} proposals were reviewed this week."),
            "next" to JsonPrimitive(waiting.joinToString("\n") { "- ${it.str("title")}" }),
        )
    }
}

private val TIME = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")

val meetingRoutes = listOf(
    post("api/sites/{siteKey}/daily-brief/run") {
        val site = params.getValue("siteKey")
        synchronized(state) {
            val list = state.meetings.briefs.getOrPut(site) { mutableListOf() }
            if (list.any { it.str("status") == "running" }) return@post refused(409, "a brief of $site is already being written")
            list.add(0, state.meetings.newRun(site, System.currentTimeMillis()))
            ok()
        }
    },
    put("api/sites/{siteKey}/meeting-focus") {
        val site = params.getValue("siteKey")
        val req = json()
        val names = req["names"]?.jsonArray?.map { it.jsonPrimitive.content.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val focus = buildJsonObject { put("names", JsonArray(names.map(::JsonPrimitive))); put("role", req.str("role")) }
        synchronized(state) { state.meetings.focus[site] = focus }
        json(buildJsonObject { put("ok", true); put("focus", focus) })
    },
    // A blank label goes back to the site's own name.
    put("api/sites/{siteKey}/tenir-label") {
        val site = params.getValue("siteKey")
        val label = json().str("label").trim()
        val out = buildJsonObject { put("label", label.ifEmpty { site }); put("custom", label.isNotEmpty() && label != site) }
        synchronized(state) { state.meetings.labels[site] = out }
        json(buildJsonObject { put("ok", true); put("label", out) })
    },
    put("api/sites/{siteKey}/daily-brief/schedule") {
        val site = params.getValue("siteKey")
        val fields = json()
        fields["time"]?.let { if (!TIME.matches(it.jsonPrimitive.content)) return@put refused(400, "the time must read HH:MM") }
        fields["timeZone"]?.let { z -> if (runCatching { ZoneId.of(z.jsonPrimitive.content) }.isFailure) return@put refused(400, "unknown time zone ${z.jsonPrimitive.content}") }
        fields["weekdays"]?.let { w -> if (w.jsonArray.any { it.jsonPrimitive.intOrNull !in 0..6 }) return@put refused(400, "weekdays run from 0 (Sunday) to 6") }
        synchronized(state) {
            val known = setOf("enabled", "time", "timeZone", "weekdays", "leadMinutes", "model", "meetingTitle")
            val schedule = JsonObject(state.meetings.schedules[site].orEmpty() + fields.filterKeys { it in known } +
                ("updatedAt" to JsonPrimitive(System.currentTimeMillis())))
            state.meetings.schedules[site] = schedule
            json(buildJsonObject { put("ok", true); put("schedule", schedule) })
        }
    },
    put("api/sites/{siteKey}/holidays") {
        val site = params.getValue("siteKey")
        val patch = json()
        synchronized(state) {
            val unknown = patch["countries"]?.jsonArray?.map { it.jsonPrimitive.content }?.firstOrNull { it !in state.meetings.catalog }
            if (unknown != null) return@put refused(400, "no holiday calendar for $unknown")
            val settings = JsonObject(mapOf("countries" to JsonArray(emptyList()), "off" to JsonArray(emptyList())) +
                state.meetings.holidays[site].orEmpty() + patch.filterKeys { it == "countries" || it == "off" })
            state.meetings.holidays[site] = settings
            json(buildJsonObject { put("ok", true); put("settings", settings) })
        }
    },
    // approve: a ticket filed on the site's board (a decision is logged); reject; reopen: back to undecided.
    post("api/sites/{siteKey}/meetings/{meetingId}/items/{itemId}/review") {
        val site = params.getValue("siteKey")
        val req = json()
        synchronized(state) {
            val meeting = state.meetings.find(site, params.getValue("meetingId")) ?: return@post refused(404, "no such meeting")
            val item = meeting.list("items").map { it.jsonObject }.firstOrNull { it.str("id") == params["itemId"] }
                ?: return@post refused(404, "no such proposal")
            val state0 = (item["review"] as? JsonObject)?.str("state").orEmpty()
            val now = System.currentTimeMillis()
            val review: JsonElement = when (req.str("action")) {
                "reject" -> buildJsonObject { put("state", "rejected"); put("at", now) }
                "reopen" -> if (state0 == "rejected" || state0 == "failed") JsonNull else return@post refused(409, "only a rejected proposal can be reopened")
                "approve" -> {
                    if (state0.isNotEmpty() && state0 != "rejected" && state0 != "failed") return@post refused(409, "this proposal was already decided")
                    val title = req.str("title").trim()
                    if (title.isEmpty()) return@post refused(400, "a proposal needs a title")
                    val edited = req["edited"]?.jsonPrimitive?.content == "true"
                    if (item.str("kind") == "decision") buildJsonObject { put("state", "logged"); put("at", now); put("edited", edited) }
                    else {
                        val project = req.str("project")
                        if (state.tickets.projects[site]?.containsKey(project) != true) return@post refused(400, "unknown project $project on $site")
                        if (req.str("issueType") !in state.tickets.types) return@post refused(400, "unknown work type ${req.str("issueType")}")
                        val key = state.tickets.file(site, project, title).str("key")
                        val start = req["start"]?.jsonPrimitive?.content == "true"
                        buildJsonObject {
                            put("state", "created"); put("at", now); put("key", key); put("url", "https://jira.example/browse/$key")
                            put("project", project); put("issueType", req.str("issueType")); put("edited", edited)
                            put("start", start); put("session", if (start) "queued" else "")
                        }
                    }
                }
                else -> return@post refused(400, "unknown action ${req.str("action")}")
            }
            val changed = meeting.with("items" to JsonArray(meeting.list("items").map {
                if (it.jsonObject.str("id") == item.str("id")) it.jsonObject.with("review" to review) else it
            }))
            state.meetings.replace(site, changed)
            json(buildJsonObject { put("ok", true); put("meeting", changed) })
        }
    },
    get("api/sites/{siteKey}/meetings/{meetingId}/transcript") {
        val id = params.getValue("meetingId")
        synchronized(state) {
            state.meetings.find(params.getValue("siteKey"), id) ?: return@get refused(404, "no such meeting")
            val segments = state.meetings.transcripts[id]
                ?: return@get json(buildJsonObject { put("meetingId", id); put("missing", true); put("error", "no transcript is kept") }, 404)
            json(buildJsonObject { put("meetingId", id); put("segments", segments) })
        }
    },
    post("api/sites/{siteKey}/meetings/{meetingId}/archive") {
        val site = params.getValue("siteKey")
        val archived = json()["archived"]?.jsonPrimitive?.content == "true"
        synchronized(state) {
            val meeting = state.meetings.find(site, params.getValue("meetingId")) ?: return@post refused(404, "no such meeting")
            val changed = meeting.with("archivedAt" to JsonPrimitive(if (archived) System.currentTimeMillis() else 0L))
            state.meetings.replace(site, changed)
            json(buildJsonObject { put("ok", true); put("meeting", changed) })
        }
    },
    // start: the host records; stop: the recording becomes a meeting of the host's site, queued to be read.
    post("api/agents/{host}/capture") {
        val key = params.getValue("host")
        val req = json()
        synchronized(state) {
            val host = state.hosts.firstOrNull { it.str("key") == key } ?: return@post refused(404, "no host $key")
            val capture = host["capture"] as? JsonObject
            if (capture == null || capture.str("available") != "true" || host.str("online") != "true") return@post refused(409, "$key cannot record")
            val active = capture["active"] as? JsonObject
            val now = System.currentTimeMillis()
            when (req.str("action")) {
                "start" -> {
                    if (active != null) return@post refused(409, "$key is already recording")
                    val id = "cap-${now.toString(36)}"
                    val rec = buildJsonObject { put("meetingId", id); put("title", req.str("title")); put("startedAt", now); put("state", "running") }
                    state.updateHost(key) { it.with("capture" to capture.with("active" to rec)) }
                    json(buildJsonObject { put("ok", true); put("meetingId", id) })
                }
                "stop" -> {
                    if (active == null || active.str("meetingId") != req.str("meetingId")) return@post refused(409, "$key is not recording that meeting")
                    state.updateHost(key) { it.with("capture" to JsonObject(capture - "active")) }
                    state.meetings.meetings.getOrPut(host.str("org")) { mutableListOf() }.add(0, buildJsonObject {
                        put("meetingId", active.str("meetingId")); put("status", "queued"); put("title", active.str("title"))
                        put("platform", "Turma capture"); put("startedAt", active["startedAt"]!!); put("endedAt", now)
                        put("receivedAt", now); put("host", key)
                    })
                    ok()
                }
                else -> refused(400, "unknown action ${req.str("action")}")
            }
        }
    },
)

private fun Meetings.find(site: String, id: String): JsonObject? = meetings[site]?.firstOrNull { it.str("meetingId") == id }

private fun Meetings.replace(site: String, meeting: JsonObject) {
    meetings[site]?.replaceAll { if (it.str("meetingId") == meeting.str("meetingId")) meeting else it }
}

// Times are minutes before the hub started; the daily meeting was two hours ago, every day.
private fun startingMeetingsJson(now: Long): String {
    val zone = ZoneId.systemDefault()
    val daily = (now - 120 * 60_000L) / 60_000L * 60_000L
    fun ms(minutesAgo: Int) = now - minutesAgo * 60_000L
    val time = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(daily).atZone(zone))
    return """
{
  "meetings": {
    "acme": [
      {"meetingId": "m-standup", "status": "ok", "title": "Daily standup", "platform": "Teams",
       "startedAt": $daily, "endedAt": ${daily + 15 * 60_000L}, "receivedAt": ${daily + 16 * 60_000L},
       "participants": ["Ana Prado", "Bruno Reis", "Carla Mota"], "host": "acme:build-01", "model": "stand-in",
       "tenirUrl": "https://tenir.example/r/m-standup", "daily": {"meetingAt": $daily, "briefRunId": "run-1"},
       "summary": "Rate limits are ready to ship.\n\nThe login redirect still loops for signed-out users.",
       "items": [
         {"id": "i-1", "kind": "task", "title": "Add rate-limit headers to API responses",
          "description": "Return the remaining quota in every answer.", "suggestedAssignee": "Bruno Reis", "repoGuess": "api",
          "quotes": [{"speaker": "Bruno Reis", "text": "Clients should see how close they are to the limit.", "atMs": 65000}]},
         {"id": "i-2", "kind": "bug", "title": "Login redirect loops for signed-out users",
          "description": "Signed-out users bounce between /login and /home.", "due": "Friday", "repoGuess": "web"},
         {"id": "i-3", "kind": "decision", "title": "Keep the old redirect for one more release",
          "description": "Signed-out users keep the old redirect until 2.4."}
       ]},
      {"meetingId": "m-design", "status": "ok", "title": "Design review", "inferredTitle": "Checkout design review",
       "platform": "Meet", "startedAt": ${ms(26 * 60)}, "endedAt": ${ms(25 * 60)}, "receivedAt": ${ms(25 * 60)},
       "participants": ["Ana Prado", "Carla Mota"], "host": "acme:build-01",
       "items": [{"id": "i-1", "kind": "followup", "title": "Share the checkout mock-ups", "description": "Send the mock-ups to the team."}]},
      {"meetingId": "m-retro", "status": "failed", "title": "Sprint retro", "error": "the captions were empty",
       "startedAt": ${ms(72 * 60)}, "receivedAt": ${ms(71 * 60)}}
    ],
    "globex": [
      {"meetingId": "m-eval", "status": "ok", "title": "Model eval sync", "startedAt": ${ms(50 * 60)}, "receivedAt": ${ms(49 * 60)},
       "items": [{"id": "i-1", "kind": "task", "title": "Rerun the tokenizer eval on the new corpus"}]}
    ]
  },
  "briefs": {
    "acme": [
      {"runId": "run-1", "status": "ok", "trigger": "scheduled", "meetingAt": $daily, "startedAt": ${daily - 5 * 60_000L},
       "generatedAt": ${daily - 4 * 60_000L}, "model": "stand-in", "host": "acme:build-01",
       "headline": "Rate limits ship today; the login redirect needs an owner.",
       "day": "Rate limits passed review. The redirect bug came back.", "week": "Three tickets closed.", "next": "- Pick an owner for the redirect bug"}
    ]
  },
  "schedules": {
    "acme": {"enabled": true, "time": "$time", "timeZone": "${zone.id}", "weekdays": [0, 1, 2, 3, 4, 5, 6], "leadMinutes": 5,
             "model": "auto", "updatedAt": ${ms(600)}, "meetingTitle": "Daily standup"}
  },
  "focus": {"acme": {"names": ["Ana Prado"], "role": "Tech lead"}},
  "labels": {"acme": {"label": "acme-standup", "custom": true}, "globex": {"label": "globex", "custom": false}},
  "holidays": {"acme": {"countries": ["PT"], "off": []}},
  "catalog": {
    "PT": {"name": "Portugal", "holidays": [{"id": "pt-12-25", "name": "Christmas Day"}, {"id": "pt-06-10", "name": "Portugal Day"}]},
    "DE": {"name": "Germany", "holidays": [{"id": "de-10-03", "name": "German Unity Day"}]}
  },
  "labelMisses": {"design-sync@acme:build-01": {"at": ${ms(30)}, "shared": false}},
  "transcripts": {
    "m-standup": [
      {"speaker": "Ana Prado", "text": "Morning. Rate limits first?", "startMs": 2000},
      {"speaker": "Bruno Reis", "text": "They pass review.", "startMs": 6000},
      {"speaker": "Bruno Reis", "text": "Clients should see how close they are to the limit.", "startMs": 65000},
      {"speaker": "Carla Mota", "text": "The login redirect loops again for signed-out users.", "startMs": 90000}
    ]
  }
}
"""
}
