package work.turma.app.core

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import work.turma.app.model.CalendarEvent
import work.turma.app.model.cleanCalendarText

/** Longest event description, in code points. */
const val CAL_BODY_MAX = 4000

/** Length in minutes of a new event, and the size of a start slot. */
const val CAL_NEW_EVENT_MIN = 30

/** The reminder key a new event starts with. */
const val CAL_REMINDER_DEFAULT = ""

/** Longest subject line, in code points. */
private const val CAL_SUBJECT_MAX = 300
/** Longest location line, in code points. */
private const val CAL_LOCATION_MAX = 300
/** Longest category name, in code points. */
private const val CAL_CATEGORY_MAX = 100
/** Most orgs an event belongs to. */
const val CAL_TURMA_ORGS_MAX = 20
/** Most attendees an event lists, across both fields. */
private const val CAL_ATTENDEES_MAX = 100
/** Longest single email address. */
private const val CAL_EMAIL_MAX = 200
/** Longest attendee name, in code points. */
private const val CAL_NAME_MAX = 100
/** Longest join link. */
private const val CAL_JOIN_URL_MAX = 500

/** One dot-free run of an address's local part: the characters an unquoted local part may hold. */
private const val EMAIL_PART = "[a-z0-9!#\$%&'*+/=?^_`{|}~-]+"

/** Outlook's show-as values with their labels, in the order offered. */
val CAL_SHOW_AS: List<Pair<String, String>> = listOf(
    "busy" to "Busy",
    "tentative" to "Tentative",
    "free" to "Free",
    "outOfOffice" to "Out of office",
    "workingElsewhere" to "Working elsewhere",
)

/**
 * The reminder choices, key in minutes and label. The key is the value sent:
 * "" turns the reminder off, any other key is a lead time in minutes.
 */
val CAL_REMINDERS: List<Pair<String, String>> = listOf(
    "" to "None",
    "0" to "At start time",
    "5" to "5 minutes before",
    "15" to "15 minutes before",
    "30" to "30 minutes before",
    "60" to "1 hour before",
    "120" to "2 hours before",
    "720" to "12 hours before",
    "1440" to "1 day before",
    "10080" to "1 week before",
)

/** The email grammar [calEmailOk] checks against. */
private val EMAIL_RE: Regex = Regex("^$EMAIL_PART(?:\\.$EMAIL_PART)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}$")

/** The join-link grammar [calJoinUrlOk] checks against. */
private val URL_RE: Regex = Regex("^https://[^\\s/\"'<>`\\\\]+(?:/[^\\s\"'<>`\\\\]*)?$", RegexOption.IGNORE_CASE)

/** A UTC offset written as a zone name, which carries no DST rules. */
private val OFFSET_ZONE: Regex = Regex("^(?:UTC|GMT|UT)?[+-]")

/** The format the payload's instants are written in. */
private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

/**
 * The event's orgs: the non-empty `orgs` entries, else `org` when it is not
 * empty, else none.
 */
fun CalendarEvent.calOrgsOf(): List<String> =
    (orgs?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(org.takeIf { it.isNotEmpty() }))

/**
 * Each of [calOrgsOf] with its Outlook mirror state for this event, read from the
 * event's `outlook` object. Null when the event is not a Turma event or carries
 * no such object.
 */
fun CalendarEvent.calOutlookStates(): List<CalOutlookState>? {
    val root = if (turma) outlook else null
    if (root !is JsonObject) return null
    return calOrgsOf().map { slug ->
        val entry = root[slug] as? JsonObject
        fun str(key: String): String? = (entry?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // noHost and recreatedAt are read only when they are not JSON strings.
        val noHost = (entry?.get("noHost") as? JsonPrimitive)?.takeUnless { it.isString }?.content == "true"
        val recreated = ((entry?.get("recreatedAt") as? JsonPrimitive)?.takeUnless { it.isString }?.content
            ?.toDoubleOrNull() ?: 0.0) > 0
        // Anything but the terminal states is nohost or pending.
        val state = (str("state")?.takeIf { it == "written" || it == "failed" }) ?: (if (noHost) "nohost" else "pending")
        val error = str("error").orEmpty().jsTrim()
        val text = when (state) {
            "written" -> if (recreated) "In Outlook (re-created after it was deleted there)" else "In Outlook"
            "nohost" -> "No Outlook host for this org"
            "failed" -> "Failed: " + error.ifEmpty { "Outlook gave no reason" }
            else -> "Writing…"
        }
        CalOutlookState(slug, state, text)
    }
}

/** The state the tile's corner mark takes: "failed" over "pending" over "". */
fun CalendarEvent.calOutlookMark(): String {
    val states = calOutlookStates() ?: return ""
    return when {
        states.any { it.state == "failed" } -> "failed"
        states.any { it.state == "pending" } -> "pending"
        else -> ""
    }
}

/** Reads the reminder key off a stored value, "" when it has no offered lead. */
fun calReminderKey(value: Int?): String {
    val text = value?.toString().orEmpty()
    return if (text.isNotEmpty() && CAL_REMINDERS.any { it.first == text }) text else ""
}

/** The offered label for a stored lead time, blank when there is none. */
fun calReminderText(value: Int?): String {
    val key = calReminderKey(value)
    return if (key.isEmpty()) "" else CAL_REMINDERS.first { it.first == key }.second
}

/**
 * A new, empty event for a slot: the day picked at the minute asked for, lasting
 * [CAL_NEW_EVENT_MIN] minutes, in [zone].
 */
fun calNewEventDraft(
    day: LocalDate,
    start: LocalTime,
    zone: ZoneId,
    orgs: Set<String>,
    startOffset: ZoneOffset? = null,
): TurmaEventDraft {
    val startAt = ZonedDateTime.ofLocal(day.atTime(start), zone, startOffset)
    val endAt = startAt.plusMinutes(CAL_NEW_EVENT_MIN.toLong())
    return TurmaEventDraft(
        startDate = day, startTime = start,
        endDate = endAt.toLocalDate(), endTime = endAt.toLocalTime(),
        startOffset = startAt.offset, startOffsetAt = startAt.toLocalDateTime(),
        endOffset = endAt.offset, endOffsetAt = endAt.toLocalDateTime(),
        timeZone = zone.id,
        reminder = CAL_REMINDER_DEFAULT,
        orgs = orgs,
    )
}

/**
 * The half-hour slot a minute of the day falls in, clamped so a half-hour event
 * always ends still inside the same day.
 */
fun calSlotStart(minutes: Int): LocalTime {
    val clamped = minutes.coerceIn(0, 24 * 60 - CAL_NEW_EVENT_MIN)
    val slot = clamped / CAL_NEW_EVENT_MIN * CAL_NEW_EVENT_MIN
    return LocalTime.of(slot / 60, slot % 60)
}

/**
 * The start a new event is offered: the slot half an hour from now when the day
 * is today, else 9:00.
 */
fun calDefaultStart(day: LocalDate, now: Long, zone: ZoneId): LocalTime {
    val at = java.time.Instant.ofEpochMilli(now).atZone(zone)
    if (at.toLocalDate() != day) return LocalTime.of(CAL_WORK_FROM_H, 0)
    return calSlotStart(at.hour * 60 + at.minute + CAL_NEW_EVENT_MIN)
}

/**
 * The orgs a new event is offered: the picked orgs that are available, else
 * every available org when there is exactly one, else none.
 */
fun calDefaultOrgs(picked: Collection<String>, available: Collection<String>): Set<String> =
    (picked.filter { it in available }.toSet()).ifEmpty {
        if (available.size == 1) available.toSet() else emptySet()
    }

/**
 * An editor draft for an existing event, in the event's own zone or [fallback].
 * An all-day end at midnight after the start day is moved back one day, so the
 * draft holds the inclusive range.
 */
fun CalendarEvent.calDraftOf(fallback: ZoneId): TurmaEventDraft {
    val zone = calZoneOrNull(timeZone) ?: fallback
    val start = calZonedInstant(zone, this.start, startMs)
    val end = calZonedInstant(zone, this.end, endMs).let { endAt ->
        if (allDay && endAt.toLocalTime() == LocalTime.MIDNIGHT && endAt.toLocalDate().isAfter(start.toLocalDate())) {
            endAt.minusDays(1)
        } else endAt
    }
    val timeAt = { at: ZonedDateTime ->
        at.toLocalTime().withSecond(0).withNano(0)
    }
    return TurmaEventDraft(
        id = id, version = version,
        subject = subject,
        required = calAttendeeField("required"),
        optional = calAttendeeField("optional"),
        startDate = start.toLocalDate(),
        startTime = timeAt(start),
        endDate = end.toLocalDate(),
        endTime = timeAt(end),
        startOffset = start.offset,
        startOffsetAt = start.toLocalDateTime().withSecond(0).withNano(0),
        endOffset = end.offset,
        endOffsetAt = end.toLocalDateTime().withSecond(0).withNano(0),
        allDay = allDay,
        timeZone = zone.id,
        location = location,
        online = isOnlineMeeting,
        joinUrl = joinUrl,
        body = body,
        busy = busy?.takeIf { value -> CAL_SHOW_AS.any { it.first == value } } ?: "busy",
        reminder = calReminderKey(reminderMinutes),
        categories = categories.joinToString(", "),
        `private` = sensitivity == "private",
        sensitivity = sensitivity.ifEmpty { "normal" },
        orgs = calOrgsOf().toSet(),
        invites = sendInvites,
        reqResp = responseRequested,
        allowFwd = allowForward,
        repeat = calRepeatOf(calRuleOf(recurrence)),
    )
}

/**
 * One of the event's instants in [zone]: the ISO stamp when it parses, else the
 * epoch milliseconds, else the epoch itself.
 */
private fun calZonedInstant(zone: ZoneId, stamp: String, ms: Long?): ZonedDateTime =
    runCatching { OffsetDateTime.parse(stamp).atZoneSameInstant(zone) }.getOrNull()
        ?: java.time.Instant.ofEpochMilli(ms ?: 0L).atZone(zone)

/** The attendees of one role, joined as the attendee field shows them. */
private fun CalendarEvent.calAttendeeField(role: String): String =
    attendees.filter { it.role == role }
        .joinToString(", ") { attendeeText(it.name, it.email) }

/**
 * An editing draft whose [scope] decides what the save applies to. A scoped draft
 * records the series' anchor day and the day it opened on; a "following" draft of
 * a counted rule counts the whole series.
 */
fun CalendarEvent.calDraftFor(fallback: ZoneId, scope: String): TurmaEventDraft {
    val opened = calDraftOf(fallback)
    // The anchor and open day are captured only for a scoped draft.
    val anchor = if (scope.isNotEmpty()) calAnchorDay(fallback) else null
    val openedDay = if (scope.isNotEmpty()) opened.startDate else null
    return opened.copy(
        scope = scope, openDate = openedDay, seriesDate = anchor,
        wholeCount = scope == "following" && calRuleOf(recurrence)?.count != null,
    )
}

/**
 * The day the repeat rule is read from: the start day for an unscoped draft, else
 * the series day -- the start day for the "following" scope, and shifted by how far
 * the start moved from the day it opened on unless the scope is "occurrence".
 */
fun TurmaEventDraft.calRepeatDay(): LocalDate {
    val pattern = seriesDate ?: return startDate
    val opened = openDate ?: return pattern
    return when {
        startDate == opened || scope == "occurrence" -> pattern
        scope == "following" -> startDate
        else -> pattern.plusDays(ChronoUnit.DAYS.between(opened, startDate))
    }
}

/** The repeat summary, noting when a counted rule counts the whole series. */
fun TurmaEventDraft.calEditorSummary(): String {
    val rule = calRuleOfRepeat(repeat, calRepeatDay())
    val text = calRepeatSummary(rule, calRepeatDay())
    return if (wholeCount && rule?.count != null) "$text in the whole series" else text
}

/** The day a "following" save splits the series at; null for any other scope. */
fun TurmaEventDraft.calSplitDay(): LocalDate? =
    if (scope == "following") startDate else null

/**
 * The fields of [draft]'s payload that differ from [base]'s, plus the version and
 * the scope; null when nothing differs. A start or end change carries the other.
 */
fun calScopedPayload(
    base: TurmaEventDraft,
    draft: TurmaEventDraft,
    orgsOrder: List<String> = emptyList(),
): JsonObject? {
    val baseline = calDraftPayload(base, orgsOrder)
    val payload = calDraftPayload(draft, orgsOrder)
    val kept = payload.keys
        .filter { key -> key != "version" && key != "scope" && payload[key] != baseline[key] }
        .toMutableSet()
    if ("start" in kept || "end" in kept) kept += listOf("start", "end")
    if (kept.isEmpty()) return null
    return buildJsonObject {
        payload.keys.forEach { key -> if (key in kept) put(key, payload.getValue(key)) }
        payload["version"]?.let { put("version", it) }
        payload["scope"]?.let { put("scope", it) }
    }
}

/** Who sends the invitations and how the attendees answered; blank when the event sends none. */
fun CalendarEvent.calInvitesText(orgLabel: (String) -> String): String {
    if (!sendInvites || `private` || sensitivity == "private" || sensitivity == "confidential") return ""
    val orgs = calOrgsOf()
    val bits = mutableListOf(
        "Sent from ${orgs.firstOrNull()?.let { "${orgLabel(it)}'s Outlook" } ?: "Outlook"}",
    )
    if (!responseRequested) bits += "no responses requested"
    if (!allowForward) bits += "forwarding off"
    // Only the responses some attendee gave are counted.
    val counts = attendees.groupingBy { it.response }.eachCount()
    listOf("accepted", "tentative", "declined", "notResponded").filter { (counts[it] ?: 0) > 0 }
        .map { "${counts[it]} ${calAttendeeResponse(it).lowercase()}" }
        .takeIf { it.isNotEmpty() }?.let { bits += it.joinToString(", ") }
    return bits.joinToString(" · ")
}

/** The editor's note on what sending invitations does for this draft, or why it cannot. */
fun TurmaEventDraft.calInvitesNote(): String =
    if (`private`) "A private event sends no invitations: its details are withheld from Outlook."
    else "Sent once, from the Outlook host of the event's org; updates and a delete reach the attendees too."

/**
 * The series' anchor day: from the series start, else the original start, else the
 * start milliseconds, in the event's zone or [fallback].
 */
fun CalendarEvent.calAnchorDay(fallback: ZoneId): LocalDate {
    val zone = calZoneOrNull(timeZone) ?: fallback
    val anchorMomentMs =
        runCatching { OffsetDateTime.parse(seriesStart).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { java.time.Instant.parse(originalStart).toEpochMilli() }.getOrNull()
            ?: startMs ?: 0L
    return java.time.Instant.ofEpochMilli(anchorMomentMs).atZone(zone).toLocalDate()
}

/** One attendee as the attendee field shows it: the name, quoted when needed, then the address in angle brackets. */
private fun attendeeText(name: String, email: String): String {
    val shown = if (name.any { it in "()<>[]:;@\\,.\"" }) {
        "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    } else name
    return when {
        name.isNotEmpty() && email.isNotEmpty() -> "$shown <$email>"
        name.isNotEmpty() -> shown
        email.any { it in ",;\"\n" } -> "<$email>"
        else -> email
    }
}

/** Whether [email], trimmed and lower-cased, is an address the email grammar accepts. */
fun calEmailOk(email: String): Boolean =
    email.jsTrim().lowercase().let { it.length <= CAL_EMAIL_MAX && EMAIL_RE.matches(it) }

/** Whether a join link clears the link grammar and its length bound. */
fun calJoinUrlOk(url: String): Boolean =
    url.length <= CAL_JOIN_URL_MAX && URL_RE.matches(url)

/**
 * Reads an attendee field: entries split on unquoted commas, semicolons and
 * newlines, each read as `name <address>`, a bare address, or a name.
 */
fun calParseAttendees(text: String, role: String): List<TurmaAttendee> =
    splitAttendees(text)
        .map { it.jsTrim() }
        .filter { it.isNotEmpty() }
        .map { chunk ->
            val lt = lastUnquoted(chunk, '<')
            val angled = lt >= 0 && chunk.endsWith(">") && chunk.indexOf('>', lt) == chunk.length - 1
            val (nameText, email) = if (angled) {
                chunk.substring(0, lt) to chunk.substring(lt + 1, chunk.length - 1).jsTrim()
            } else {
                chunk to ""
            }
            val name = unquote(nameText.jsTrim())
            when {
                angled -> TurmaAttendee(name, email, role)
                !nameText.trimStart().startsWith("\"") && chunk.contains('@') -> TurmaAttendee("", chunk, role)
                else -> TurmaAttendee(name, "", role)
            }
        }

/** Cuts on commas, semicolons and newlines that are not inside angle brackets or quotes. */
private fun splitAttendees(text: String): List<String> {
    val out = mutableListOf<String>()
    val buf = StringBuilder()
    var quoted = false
    var angle = false
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        if (quoted && ch == '\\' && i + 1 < text.length) {
            buf.append(ch).append(text[i + 1]); i++; // An escape holds its quote inert.
        } else if (ch == '"' && !angle) { quoted = !quoted; buf.append(ch) }
        else if (ch == '<' && !quoted) { angle = true; buf.append(ch) }
        else if (ch == '>' && !quoted) { angle = false; buf.append(ch) }
        else if ((ch == ',' || ch == ';' || ch == '\n') && !quoted && !angle) { out.add(buf.toString()); buf.clear() }
        else buf.append(ch)
        i++
    }
    out.add(buf.toString())
    return out
}

/** Index of the last occurrence of [ch] outside double quotes, or -1. */
private fun lastUnquoted(s: String, ch: Char): Int {
    var quoted = false
    var found = -1
    var i = 0
    while (i < s.length) {
        val here = s[i]
        if (quoted && here == '\\') i++ // A backslash holds the next quote inert.
        else if (here == '"') quoted = !quoted
        else if (here == ch && !quoted) found = i
        i++
    }
    return found
}

/** Strips one pair of double quotes and resolves backslash escapes inside them; other text is returned as it is. */
private fun unquote(s: String): String {
    if (!(s.length >= 2 && s.startsWith("\"") && s.endsWith("\""))) return s
    val out = StringBuilder()
    var i = 1
    while (i < s.length - 1) {
        val ch = s[i]
        if (ch == '\\' && i + 1 < s.length - 1) { out.append(s[i + 1]); i++ }
        else out.append(ch)
        i++
    }
    return out.toString()
}

/**
 * The zone [id] names, or null when it is blank, longer than 64 characters, an
 * offset written as a zone name, or not a region id that resolves.
 */
fun calZoneOrNull(id: String): ZoneId? {
    val trimmed = id.trim()
    if (trimmed.isEmpty() || trimmed.length > 64 || OFFSET_ZONE.containsMatchIn(trimmed)) return null
    if (trimmed.equals("Z", ignoreCase = true)) return null
    val zone = runCatching { ZoneId.of(trimmed) }.getOrNull()
    return zone.takeIf { it !is ZoneOffset }
}

/** A subject with its calendar text cleaned and trimmed. */
private fun calCleanSubject(subject: String): String =
    cleanCalendarText(subject).jsTrim()

/**
 * The draft after its start moved to [day] at [time]. The end keeps the event's
 * length: in the zone's instants when the draft has a known zone and is not all
 * day, else in wall-clock time. A moved day resets the repeat rule's month day and Nth weekday.
 */
fun calMoveStart(d: TurmaEventDraft, day: LocalDate, time: LocalTime): TurmaEventDraft {
    val moved = d.copy(
        startDate = day, startTime = time,
        repeat = if (day == d.startDate) d.repeat else d.repeat.copy(monthDay = null, nth = null),
    )
    // The new span is measured with the end placed on the new start.
    val old = calDraftSpan(d)
    val new = calDraftSpan(moved.copy(endDate = day, endTime = time))
    if (d.allDay || old == null || new == null) {
        val shift = java.time.Duration.between(d.startDate.atTime(d.startTime), d.endDate.atTime(d.endTime))
        val end = day.atTime(time).plus(if (shift.isNegative) java.time.Duration.ZERO else shift)
        return moved.copy(endDate = end.toLocalDate(), endTime = end.toLocalTime())
    }
    val elapsed = java.time.Duration.between(old.first, old.second)
    val held = if (elapsed.isNegative) java.time.Duration.ZERO else elapsed
    val startZone = calZoneOrNull(d.timeZone) ?: return moved
    val movedEnd = new.first.plus(held).atZoneSameInstant(startZone)
    return moved.copy(
        endDate = movedEnd.toLocalDate(), endTime = movedEnd.toLocalTime(),
        endOffset = movedEnd.offset, endOffsetAt = movedEnd.toLocalDateTime())
}

/** The draft with its end set to [day] at [time]. */
fun calSetEnd(d: TurmaEventDraft, day: LocalDate, time: LocalTime): TurmaEventDraft =
    d.copy(endDate = day, endTime = time)

/** The offset a start or end keeps: only while its anchor still names that same wall clock. */
fun calKeptOffset(d: TurmaEventDraft, start: Boolean): ZoneOffset? =
    if (
        if (start) d.startOffsetAt == d.startDate.atTime(d.startTime)
        else d.endOffsetAt == d.endDate.atTime(d.endTime)
    ) (if (start) d.startOffset else d.endOffset) else null

/** The draft in another zone, dropping the offsets kept for the old one. */
fun calSetZone(d: TurmaEventDraft, zone: String): TurmaEventDraft =
    d.copy(timeZone = zone, startOffset = null, endOffset = null)

/**
 * The draft's start and end instants: an all-day end is the start of the day after
 * the range, and a kept offset is used while it still applies. Null when the zone
 * is unknown.
 */
fun calDraftSpan(d: TurmaEventDraft): Pair<OffsetDateTime, OffsetDateTime>? {
    val zoneId = calZoneOrNull(d.timeZone) ?: return null
    val start = if (d.allDay) d.startDate.atStartOfDay(zoneId)
        else ZonedDateTime.ofLocal(d.startDate.atTime(d.startTime), zoneId, calKeptOffset(d, true))
    var end = if (d.allDay) d.endDate.plusDays(1).atStartOfDay(zoneId)
        else ZonedDateTime.ofLocal(d.endDate.atTime(d.endTime), zoneId, calKeptOffset(d, false))
    // An end before the start in an overlap takes the later offset when that puts it
    // at or after the start.
    if (!d.allDay && calKeptOffset(d, false) == null && end.isBefore(start)) {
        val later = end.withLaterOffsetAtOverlap()
        end = later.takeIf { !it.isBefore(start) } ?: end
    }
    return start.toOffsetDateTime() to end.toOffsetDateTime()
}

/** Every problem that keeps the draft from being saved; empty when it can be saved. */
fun calDraftErrors(d: TurmaEventDraft): List<String> {
    val out = mutableListOf<String>()
    if (calCleanSubject(d.subject).isEmpty()) out += "Give the event a title."
    if (calCleanSubject(d.subject).codePointCount() > CAL_SUBJECT_MAX) {
        out += "The title is longer than $CAL_SUBJECT_MAX characters."
    }
    val people = calParseAttendees(d.required, "required") + calParseAttendees(d.optional, "optional")
    people.firstOrNull { it.email.isNotEmpty() && !calEmailOk(it.email) }?.let {
        out += "${it.email} is not an email address."
    }
    people.firstOrNull { it.name.codePointCount() > CAL_NAME_MAX }?.let {
        out += "An attendee's name is longer than $CAL_NAME_MAX characters."
    }
    if (people.size > CAL_ATTENDEES_MAX) out += "An event has at most $CAL_ATTENDEES_MAX attendees."
    val zone = calZoneOrNull(d.timeZone)
    if (zone == null) {
        out += "The time zone must be one like America/New_York."
    } else {
        // A wall clock in a DST gap does not exist in the zone.
        if (!d.allDay) {
            listOf("start" to Pair(d.startDate, d.startTime), "end" to Pair(d.endDate, d.endTime))
                .forEach { (name, fields) ->
                    if (fields.first.atTime(fields.second).atZone(zone).toLocalDateTime() != fields.first.atTime(fields.second)) {
                        out += "The $name time does not exist on that day in ${zone.id} (the clocks skip it)."
                    }
                }
        }
        // The ordering check reads the same instants the payload writes, offsets included.
        val (startInstant, endInstant) = calDraftSpan(d)!!
        // An offset with seconds marks a date before the zone kept standard time.
        listOf("start" to startInstant, "end" to endInstant).forEach { (name, instant) ->
            val seconds = instant.offset.totalSeconds % 60
            if (seconds != 0) out += "The $name is before ${zone.id} kept standard time (its offset has seconds); pick a later date."
        }
        if (endInstant.isBefore(startInstant)) out += "The event must end after it starts."
    }
    if (d.location.jsTrim().codePointCount() > CAL_LOCATION_MAX) {
        out += "The location is longer than $CAL_LOCATION_MAX characters."
    }
    val joinUrl = d.joinUrl.jsTrim()
    if (d.online && joinUrl.isNotEmpty() && !calJoinUrlOk(joinUrl)) {
        out += "The join link must be an https:// link with no spaces or quotes."
    }
    if (d.body.codePointCount() > CAL_BODY_MAX) {
        out += "The details are longer than $CAL_BODY_MAX characters."
    }
    calCategories(d.categories).let { names ->
        if (names.size > CAL_TURMA_ORGS_MAX || names.any { it.codePointCount() > CAL_CATEGORY_MAX }) {
            out += "At most $CAL_TURMA_ORGS_MAX categories of at most $CAL_CATEGORY_MAX characters."
        } else if (names.any { it.contains(';') }) {
            out += "A category name can't contain ';'."
        }
    }
    // Only a repeating draft has its rule checked.
    if (!d.oneOccurrence) {
        calRepeatError(d.repeat, d.calRepeatDay(), d.calSplitDay() ?: d.calRepeatDay())
            .takeIf { it.isNotEmpty() }?.let { out += it }
    }
    if (d.orgs.isEmpty()) out += "Pick at least one org."
    if (d.orgs.size > CAL_TURMA_ORGS_MAX)
        out += "An event belongs to at most $CAL_TURMA_ORGS_MAX orgs."
    if (d.invites && d.orgs.size > 1 && !d.oneOccurrence)
        out += "An event that sends invitations belongs to one org: pick one, or turn invitations off."
    return out
}

/** The string's length in code points. */
private fun String.codePointCount(): Int = codePointCount(0, length)

/** The comma-separated category names, trimmed, blanks dropped. */
private fun calCategories(text: String): List<String> =
    text.split(',').map { it.jsTrim() }.filter { it.isNotEmpty() }

/**
 * The body posted for a draft: [calDraftSpan]'s instants and every editor field.
 * [orgsOrder] is the saved orgs' own order; orgs not in it follow, sorted.
 */
fun calDraftPayload(d: TurmaEventDraft, orgsOrder: List<String> = emptyList()): JsonObject {
    val (start, end) = requireNotNull(calDraftSpan(d)) { "a draft with an unknown time zone has no payload" }
    val order = orgsOrder.filter { it in d.orgs } + d.orgs.filter { it !in orgsOrder }.sorted()
    val people = calParseAttendees(d.required, "required") + calParseAttendees(d.optional, "optional")
    return buildJsonObject {
        if (d.editing) d.version?.let { put("version", it) }
        put("orgs", JsonArray(order.map { JsonPrimitive(it) }))
        put("subject", calCleanSubject(d.subject))
        put("start", start.format(ISO)); put("end", end.format(ISO))
        put("timeZone", calZoneOrNull(d.timeZone)!!.id)
        put("allDay", d.allDay)
        put("location", d.location.jsTrim())
        put("attendees", JsonArray(people.map { a ->
            buildJsonObject { put("name", a.name); put("email", a.email); put("role", a.role) }
        }))
        put("isOnlineMeeting", d.online)
        // The link is sent only while the meeting is online.
        put("joinUrl", if (d.online) d.joinUrl.jsTrim() else "")
        put("body", d.body)
        put("busy", d.busy)
        put("categories", JsonArray(calCategories(d.categories).map { JsonPrimitive(it) }))
        // A private draft is sent as "private"; otherwise its sensitivity, never "private".
        put("sensitivity", if (d.`private`) "private" else d.sensitivity.takeUnless { it == "private" } ?: "normal")
        put("sendInvites", d.invites)
        put("responseRequested", d.reqResp)
        put("allowForward", d.allowFwd)
        val lead = d.reminder
        put("reminderMinutes", if (lead.isNotEmpty() && CAL_REMINDERS.any { it.first == lead }) {
            JsonPrimitive(lead.toInt())
        } else JsonNull)
        // A one-occurrence draft sends no recurrence.
        if (!d.oneOccurrence) {
            put("recurrence", calRuleJson(calRuleOfRepeat(d.repeat, d.calRepeatDay())))
        }
        if (d.scope.isNotEmpty()) {
            put("scope", d.scope)
        }
    }
}
