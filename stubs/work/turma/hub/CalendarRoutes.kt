// A stand-in for the Turma hub server (see StandInHub.kt): the calendar. The hub gathers the hosts'
// Outlook calendars and keeps Turma's own events; here they are a week of events around the day the
// hub started, kept in memory: a repeating standup, a call with a join link, a meeting with
// attendees, a private appointment, holidays and a capture not yet linked to an event.
package work.turma.hub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The calendar hosts, the stored events (a repeating one as its series), what single occurrences
 *  changed, the holidays and the captures with the event each is linked to. */
class Calendars(now: Long = System.currentTimeMillis(), val zone: ZoneId = ZoneId.systemDefault()) {
    private val today = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
    private fun at(hh: Int, mm: Int, day: LocalDate = today) = day.atTime(hh, mm).atZone(zone)

    /** CalendarHost objects. */
    val hosts: MutableList<JsonObject> = listOf(
        Triple("acme:build-01", "acme", true), Triple("globex:gpu-02", "globex", true), Triple("acme:laptop-ana", "acme", false),
    ).map { (key, org, online) ->
        obj("""{"host": "$key", "device": "${key.substringAfter(':')}", "online": $online, "org": "$org", "showPrivate": false,
            "syncedAt": ${now - (if (online) 2 else 1500) * 60_000L}, "ranges": [[${now - 60 * DAY}, ${now + 120 * DAY}]]}""")
    }.toMutableList()

    /** Single events and the series of repeating ones (CalendarEvent objects; a series has its `recurrence`). */
    val events: MutableList<JsonObject> = mutableListOf(
        turmaEvent("tev-standup", JsonObject(mapOf("orgs" to JsonArray(listOf(JsonPrimitive("acme"))), "subject" to JsonPrimitive("Standup"),
            "start" to JsonPrimitive(iso(at(9, 30, today.minusDays(14)))), "end" to JsonPrimitive(iso(at(9, 45, today.minusDays(14)))),
            "timeZone" to JsonPrimitive(zone.id), "recurrence" to obj("""{"freq": "daily", "interval": 1}"""))), 1),
        turmaEvent("tev-budget", JsonObject(mapOf("orgs" to JsonArray(listOf(JsonPrimitive("acme"))), "subject" to JsonPrimitive("Budget review"),
            "start" to JsonPrimitive(iso(at(15, 0))), "end" to JsonPrimitive(iso(at(15, 30))), "timeZone" to JsonPrimitive(zone.id))), 3),
        outlook("ol-planning", "acme:build-01", "Planning", at(11, 0), at(12, 0), """"attendees": [
            {"name": "Ana Prado", "email": "ana@acme.example", "role": "organizer", "response": "organizer"},
            {"name": "Rui Costa", "email": "rui@acme.example", "role": "required", "response": "accepted"},
            {"name": "Lia Sousa", "email": "lia@acme.example", "role": "required", "response": "tentative"}], "myResponse": "organizer""""),
        outlook("ol-customer", "globex:gpu-02", "Customer call", at(14, 0), at(14, 30),
            """"isOnlineMeeting": true, "joinUrl": "https://meet.example/j/4411", "location": "Online""""),
        outlook("ol-dentist", "acme:build-01", "Dentist", at(16, 0), at(17, 0), """"private": true, "sensitivity": "private""""),
    )

    /** Per occurrence id: the fields it no longer shares with its series, or null once deleted. */
    val exceptions: MutableMap<String, JsonObject?> = mutableMapOf()

    /** Holiday objects. */
    val holidays: MutableList<JsonObject> = mutableListOf(
        obj("""{"id": "pt-founders", "date": "$today", "name": "Founders' Day", "country": "PT", "offFor": ["acme"]}"""),
    )

    /** Captured meetings by site and meeting id: their title, span and the event they are linked to. */
    val captures: MutableMap<Pair<String, String>, JsonObject> = mutableMapOf(
        ("acme" to "m-hallway") to obj("""{"meetingId": "m-hallway", "title": "Hallway chat", "startedAt": ${ms(at(11, 5))},
            "endedAt": ${ms(at(11, 40))}, "calendarEventId": "", "calendarBy": "operator", "status": "done"}"""),
    )

    private var ids = 0

    fun newId() = "tev-${++ids}"

    /** The week from [weekStart] of [orgs] (all when empty), as the hub answers it. */
    fun week(orgs: Set<String>, weekStart: LocalDate): JsonObject {
        val from = ms(weekStart.atStartOfDay(zone))
        val until = ms(weekStart.plusDays(7).atStartOfDay(zone))
        fun shown(e: JsonObject) = orgs.isEmpty() || orgsOf(e).any { it in orgs }
        val showPrivate = hosts.filter { it["showPrivate"]?.jsonPrimitive?.content == "true" }.map { it.str("host") }
        val linked = captures.entries.groupBy({ it.value.str("calendarEventId") }, { (k, m) -> buildJsonObject { put("site", k.first); put("meetingId", k.second); put("title", m.str("title")) } })
        val out = events.flatMap { occurrences(it, from, until) }
            .filter { shown(it) && (it["private"]?.jsonPrimitive?.content != "true" || it.str("host") in showPrivate) }
            .map { e -> linked[e.str("id")]?.let { e.with("meetings" to JsonArray(it)) } ?: e } +
            captures.filter { (k, m) -> m.str("calendarEventId").isEmpty() && (orgs.isEmpty() || k.first in orgs) }.map { (k, m) -> tenirRow(k.first, m) }
                .filter { it.long("startMs") < until && it.long("endMs") > from }
        return buildJsonObject {
            put("from", from); put("until", until); put("truncated", false)
            put("hosts", JsonArray(hosts.filter { orgs.isEmpty() || it.str("org") in orgs }))
            put("events", JsonArray(out))
        }
    }

    /** The series (or single event) an event or occurrence id belongs to. */
    fun seriesOf(id: String): JsonObject? = events.firstOrNull { it.str("id") == id.substringBefore(':') }

    /** Occurrence [id] as the week read shows it, or null when there is no such occurrence. */
    fun occurrence(id: String): JsonObject? {
        val m = seriesOf(id) ?: return null
        if (m["recurrence"] !is JsonObject) return m
        val start = Instant.parse(id.substringAfter(':')).toEpochMilli()
        return occurrences(m, start, start + 1).firstOrNull { it.str("id") == id }
    }

    /** A Turma event stored from an editor [payload] (calDraftPayload) as [id] at [version]. */
    fun turmaEvent(id: String, payload: JsonObject, version: Long): JsonObject {
        val orgs = payload["orgs"]?.jsonArray.orEmpty()
        val repeats = payload["recurrence"] is JsonObject
        return JsonObject(payload - "version" - "scope" + mapOf(
            "id" to JsonPrimitive(id), "source" to JsonPrimitive("turma"), "version" to JsonPrimitive(version),
            "editable" to JsonPrimitive(true), "org" to (orgs.firstOrNull() ?: JsonPrimitive("")),
            "startMs" to JsonPrimitive(ms(payload.str("start"))), "endMs" to JsonPrimitive(ms(payload.str("end"))),
            "recurring" to JsonPrimitive(repeats), "seriesId" to JsonPrimitive(if (repeats) id else ""),
            "seriesStart" to JsonPrimitive(payload.str("start")),
        ))
    }

    /** Every occurrence of series [m] (or [m] itself) overlapping from..until, with its exceptions. */
    private fun occurrences(m: JsonObject, from: Long, until: Long): List<JsonObject> {
        val rule = m["recurrence"] as? JsonObject
            ?: return listOf(m).filter { it.long("startMs") < until && it.long("endMs") > from }
        val first = OffsetDateTime.parse(m.str("start")).atZoneSameInstant(zone)
        val length = m.long("endMs") - m.long("startMs")
        val every = rule["interval"]?.jsonPrimitive?.intOrNull ?: 1
        val byDay = (rule["byDay"] as? JsonArray)?.map { it.jsonPrimitive.content }
        val last = rule["until"]?.jsonPrimitive?.contentOrNull?.let(LocalDate::parse)
        val count = rule["count"]?.jsonPrimitive?.intOrNull
        val nth = rule["byWeekday"] as? JsonObject
        val d0 = first.toLocalDate()
        fun matches(d: LocalDate): Boolean = when (rule.str("freq")) {
            "daily" -> ChronoUnit.DAYS.between(d0, d) % every == 0L && (byDay == null || code(d) in byDay)
            "weekly" -> ChronoUnit.WEEKS.between(d0.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % every == 0L &&
                code(d) in (byDay ?: listOf(code(d0)))
            "monthly" -> ChronoUnit.MONTHS.between(d0.withDayOfMonth(1), d.withDayOfMonth(1)) % every == 0L && if (nth == null)
                d.dayOfMonth == (rule["byMonthDay"]?.jsonPrimitive?.intOrNull ?: d0.dayOfMonth)
            else code(d) == nth.str("day") && nth["n"]!!.jsonPrimitive.intOrNull.let { n -> if (n == -1) d.plusWeeks(1).month != d.month else (d.dayOfMonth - 1) / 7 + 1 == n }
            else -> (d.year - d0.year) % every == 0 && d.month == d0.month && d.dayOfMonth == d0.dayOfMonth
        }
        val out = mutableListOf<JsonObject>()
        var n = 0
        var d = d0
        while (true) {
            val start = ms(first.with(d))
            if (start >= until || (last != null && d > last) || (count != null && n >= count)) break
            if (matches(d)) {
                n++
                val id = "${m.str("id")}:${Instant.ofEpochMilli(start)}"
                val occ = JsonObject(m + mapOf(
                    "id" to JsonPrimitive(id), "originalStart" to JsonPrimitive(Instant.ofEpochMilli(start).toString()),
                    "start" to JsonPrimitive(iso(first.with(d))), "end" to JsonPrimitive(iso(first.with(d).plusNanos(length * 1_000_000))),
                    "startMs" to JsonPrimitive(start), "endMs" to JsonPrimitive(start + length),
                ))
                val changed = if (id in exceptions) exceptions[id]?.let { JsonObject(occ + it) } else occ
                if (changed != null && changed.long("endMs") > from && changed.long("startMs") < until) out += changed
            }
            d = d.plusDays(1)
        }
        return out
    }

    private fun tenirRow(site: String, m: JsonObject) = buildJsonObject {
        put("source", "tenir"); put("id", "tenir-${m.str("meetingId")}"); put("org", site); put("site", site)
        put("meetingId", m.str("meetingId")); put("subject", m.str("title")); put("status", m.str("status"))
        put("startMs", m.long("startedAt")); put("endMs", m.long("endedAt"))
    }

    private fun outlook(id: String, host: String, subject: String, start: ZonedDateTime, end: ZonedDateTime, more: String) = obj(
        """{"id": "$id", "host": "$host", "org": "${host.substringBefore(':')}", "source": "outlook", "subject": "$subject",
           "start": "${iso(start)}", "end": "${iso(end)}", "startMs": ${ms(start)}, "endMs": ${ms(end)}, "busy": "busy", $more}""",
    )

    companion object {
        private const val DAY = 86_400_000L
        private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
        fun ms(at: ZonedDateTime) = at.toInstant().toEpochMilli()
        fun ms(iso: String) = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        fun iso(at: ZonedDateTime): String = at.toOffsetDateTime().toString()
        private fun code(d: LocalDate) = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")[d.dayOfWeek.value % 7]
        private fun orgsOf(e: JsonObject) = e["orgs"]?.jsonArray?.map { it.jsonPrimitive.content }?.ifEmpty { null } ?: listOf(e.str("org"))
    }
}

private fun JsonObject.long(name: String): Long = (this[name] as? JsonPrimitive)?.longOrNull ?: 0L

/** An event answer: `{ok:true, event}`. */
private fun saved(event: JsonObject?) = json(buildJsonObject { put("ok", true); event?.let { put("event", it) } })

/** The 409 of a write made against an older version than [current]'s. */
private fun stale(current: JsonObject) = json(buildJsonObject {
    put("ok", false); put("error", "the event was changed elsewhere since it was opened"); put("event", current)
}, 409)

val calendarRoutes = listOf(
    get("api/calendar") {
        val orgs = query("orgs").orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
        synchronized(state) { json(state.calendars.week(orgs, LocalDate.parse(query("week")))) }
    },
    get("api/calendar/holidays") {
        val from = query("from").orEmpty()
        val until = query("until").orEmpty()
        synchronized(state) { json(JsonArray(state.calendars.holidays.filter { it.str("date") in from..until })) }
    },
    post("api/calendar/events") {
        val p = json()
        if (p.str("subject").isBlank()) return@post refused(400, "an event needs a title")
        synchronized(state) {
            val c = state.calendars
            val e = c.turmaEvent(c.newId(), p, 1)
            c.events += e
            saved(e)
        }
    },
    put("api/calendar/events/{id}") {
        val p = json()
        synchronized(state) {
            val c = state.calendars
            val old = c.seriesOf(params.getValue("id")) ?: return@put refused(404, "no event ${params["id"]}")
            val version = old["version"]!!.jsonPrimitive.long
            if (p["version"]?.jsonPrimitive?.longOrNull != version) return@put stale(old)
            val e = c.turmaEvent(old.str("id"), p, version + 1)
            c.events[c.events.indexOf(old)] = e
            saved(e)
        }
    },
    // A delta for one occurrence, that occurrence and the following ones, or the whole series.
    post("api/calendar/events/{id}/scoped") {
        val id = params.getValue("id")
        val delta = json()
        synchronized(state) {
            val c = state.calendars
            val m = c.seriesOf(id) ?: return@post refused(404, "no event $id")
            val occ = c.occurrence(id) ?: return@post refused(404, "no occurrence $id")
            val version = m["version"]!!.jsonPrimitive.long
            if (delta["version"]?.jsonPrimitive?.longOrNull != version) return@post stale(occ)
            val fields = JsonObject(delta - "version" - "scope" - "recurrence").let { f ->
                if ("start" in f) JsonObject(f + mapOf("startMs" to JsonPrimitive(Calendars.ms(f.str("start"))), "endMs" to JsonPrimitive(Calendars.ms(f.str("end"))))) else f
            }
            val i = c.events.indexOf(m)
            when (delta.str("scope")) {
                "occurrence" -> {
                    c.exceptions[id] = JsonObject(c.exceptions[id].orEmpty() + fields)
                    c.events[i] = m.with("version" to JsonPrimitive(version + 1))
                }
                "following" -> {
                    val day = LocalDate.parse(occ.str("start").take(10))
                    c.events[i] = m.with("version" to JsonPrimitive(version + 1), "recurrence" to
                        JsonObject(m["recurrence"]!!.jsonObject - "count" + ("until" to JsonPrimitive(day.minusDays(1).toString()))))
                    val split = JsonObject(occ + fields + (delta["recurrence"]?.let { mapOf("recurrence" to it) } ?: emptyMap()))
                    c.events += c.turmaEvent(c.newId(), split, 1)
                }
                else -> {
                    // The whole series takes the change; a moved occurrence moves every one by as much.
                    val shift = fields["startMs"]?.jsonPrimitive?.long?.minus(occ.long("startMs")) ?: 0L
                    val len = fields["startMs"]?.let { fields.long("endMs") - fields.long("startMs") } ?: (m.long("endMs") - m.long("startMs"))
                    val start = Instant.ofEpochMilli(m.long("startMs") + shift).atZone(c.zone)
                    c.events[i] = c.turmaEvent(m.str("id"), JsonObject(m + fields + mapOf(
                        "start" to JsonPrimitive(Calendars.iso(start)), "end" to JsonPrimitive(Calendars.iso(start.plusNanos(len * 1_000_000))),
                    ) + (delta["recurrence"]?.let { mapOf("recurrence" to it) } ?: emptyMap())), version + 1)
                }
            }
            saved(c.occurrence(id) ?: c.events[i])
        }
    },
    delete("api/calendar/events/{id}") {
        val id = params.getValue("id")
        synchronized(state) {
            val c = state.calendars
            val m = c.seriesOf(id) ?: return@delete refused(404, "no event $id")
            val occ = c.occurrence(id)
            when (query("scope")) {
                "occurrence" -> c.exceptions[id] = null
                "following" -> c.events[c.events.indexOf(m)] = m.with("recurrence" to JsonObject(m["recurrence"]!!.jsonObject - "count" +
                    ("until" to JsonPrimitive(LocalDate.parse(occ!!.str("start").take(10)).minusDays(1).toString()))))
                else -> c.events.remove(m)
            }
            saved(null)
        }
    },
    // {eventId: "…"} links the capture to that event, {eventId: null} unlinks it, {auto: true} picks the event itself.
    post("api/sites/{site}/meetings/{meetingId}/calendar") {
        val key = params.getValue("site") to params.getValue("meetingId")
        val body = json()
        synchronized(state) {
            val c = state.calendars
            val m = c.captures[key] ?: return@post refused(404, "no capture ${key.second} on ${key.first}")
            val eventId = when {
                body["auto"]?.jsonPrimitive?.content == "true" -> c.events.filter { it.str("source") == "outlook" && it.str("org") == key.first }
                    .minByOrNull { kotlin.math.abs(it.long("startMs") - m.long("startedAt")) }?.str("id").orEmpty()
                body["eventId"] is JsonNull -> ""
                else -> body.str("eventId").also { id ->
                    if (c.events.none { it.str("id") == id }) return@post json(buildJsonObject { put("ok", false); put("error", "no event $id") })
                }
            }
            val next = m.with("calendarEventId" to JsonPrimitive(eventId), "calendarBy" to JsonPrimitive(if (body["auto"] != null) "auto" else "operator"))
            c.captures[key] = next
            json(buildJsonObject { put("ok", true); put("meeting", next) })
        }
    },
    put("api/calendar/hosts/{host}") {
        val body = json()
        synchronized(state) {
            val hosts = state.calendars.hosts
            val i = hosts.indexOfFirst { it.str("host") == params["host"] }
            if (i < 0) return@put refused(404, "no calendar host ${params["host"]}")
            hosts[i] = JsonObject(hosts[i] + body.filterKeys { it == "org" || it == "showPrivate" })
            ok()
        }
    },
)
