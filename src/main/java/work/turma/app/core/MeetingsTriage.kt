package work.turma.app.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import work.turma.app.model.CalendarEvent
import work.turma.app.model.DailyBrief
import work.turma.app.model.DailyBriefSchedule
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem
import work.turma.app.model.MeetingLabelMiss

/**
 * An item with a failed review counts as pending here and as reopenable below.
 */
fun meetingItemPending(it: MeetingItem): Boolean = it.review == null || it.review?.state == "failed"

/** Whether a decided item can be reopened (its review was rejected or failed). */
fun meetingReopenable(it: MeetingItem): Boolean = it.review?.state == "rejected" || it.review?.state == "failed"

/**
 * A meeting whose status isn't "ok" reports zero pending, whatever its items.
 */
fun meetingPendingCount(m: Meeting): Int =
    if (m.status == "ok") m.items.count { meetingItemPending(it) } else 0

/**
 * For example, 5 items with 2 pending gives "3 of 5 reviewed". Null when the status isn't "ok" or
 * there are no items.
 */
fun meetingProgress(m: Meeting): String? =
    if (m.status == "ok" && m.items.isNotEmpty()) "${m.items.size - meetingPendingCount(m)} of ${m.items.size} reviewed" else null

/** The meeting's items as (pending, reviewed). */
fun meetingItemsSplit(m: Meeting): Pair<List<MeetingItem>, List<MeetingItem>> {
    return m.items.partition(::meetingItemPending)
}

fun meetingArchivable(m: Meeting): Boolean = m.status == "ok" || m.status == "failed"

/** Effective timestamp for grouping/sorting: start time, else receive time. */
private fun meetingAt(m: Meeting): Long = if (m.startedAt > 0) m.startedAt else m.receivedAt

private fun startOfDay(t: Long, zone: ZoneId): Long =
    Instant.ofEpochMilli(t).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

/**
 * Build the triage entries: one entry per daily meeting time (carrying that time's filed
 * meetings and briefs), one per meeting that isn't filed under a daily, and one per
 * calendar event that no entry adopts. Sorted newest first.
 */
fun triageEntries(
    siteKey: String,
    meetings: List<Meeting>,
    briefs: List<DailyBrief>,
    schedule: DailyBriefSchedule?,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    events: List<CalendarEvent> = emptyList(),
): List<TriageEntry> {
    val result = mutableListOf<TriageEntry>()
    val filed = mutableMapOf<Long, MutableList<Meeting>>()      // daily meetingAt -> its meetings
    val realBriefs = mutableMapOf<Long, MutableList<DailyBrief>>() // daily meetingAt -> its brief runs
    // Briefs with an empty runId never attach to a filed meeting. If runIds repeat, the last brief
    // wins.
    val briefByRun = briefs.filter { it.runId.isNotEmpty() }.associateBy { it.runId }
    val claimedRuns = mutableSetOf<String>()  // runIds attached to a filed group — never double-counted below

    for (meeting in meetings) {
        val d = meeting.daily
        // A daily with no positive meetingAt is treated as unfiled and gets its own "m:" entry.
        if (d != null && d.meetingAt > 0) {
            filed.getOrPut(d.meetingAt) { mutableListOf() }.add(meeting)
            // A filed meeting carries its daily's brief; each brief run is attached only once.
            briefByRun[d.briefRunId]?.let { if (claimedRuns.add(it.runId)) realBriefs.getOrPut(d.meetingAt) { mutableListOf() }.add(it) }
            continue
        }
        result.add(TriageEntry(
            key = "m:${meeting.meetingId}", siteKey = siteKey,
            at = meetingAt(meeting), meetings = listOf(meeting),
        ))
    }
    // Brief runs not attached to any filed meeting fall back to their own meeting time,
    // else their start time.
    for (brief in briefs) {
        // Skipping claimed runs keeps each brief in one entry. Runs with neither time positive are
        // dropped.
        if (brief.runId in claimedRuns) continue
        val at = if (brief.meetingAt > 0) brief.meetingAt else brief.startedAt
        if (at > 0) realBriefs.getOrPut(at) { mutableListOf() }.add(brief)
    }

    val next = nextBriefMeeting(schedule, now)
    // Deduplicated so the scheduled next time never makes a second entry beside an existing daily
    // at the same instant.
    val dailyTimes = (filed.keys + realBriefs.keys + listOfNotNull(next)).distinct()
    // Current means at or after the start of today in the zone, so future dailies count too.
    val today = startOfDay(now, zone)
    val adopted = mutableListOf<TriageEntry>()
    for (at in dailyTimes) {
        adopted.add(TriageEntry(
            key = "d:$at", siteKey = siteKey,
            at = at,
            meetings = filed[at] ?: emptyList(),
            briefs = (realBriefs[at] ?: emptyList()).sortedByDescending { it.startedAt },
            daily = true,
            upcoming = at == next,
            current = at >= today,
        ))
    }

    // If no daily entry is current, the latest one becomes current.
    if (adopted.none { it.current }) {
        // On a tie, the first entry with the latest time is chosen.
        val latest = adopted.indices.maxByOrNull { adopted[it].at }
        if (latest != null) adopted[latest] = adopted[latest].copy(current = true)
    }
    // Calendar events with no filed meeting attach to a nearby daily entry, else become
    // their own entry.
    val filedCalIds = meetings.map { it.calendarEventId }.filter { it.isNotEmpty() }.toSet()
    val claimedEvents = mutableSetOf<String>()
    for (ev in events) {
        // Events without a start time can't be placed and are skipped.
        val startMs = ev.startMs ?: continue
        // Events already linked to a meeting are skipped, and a repeated event id is handled only
        // once.
        if (ev.id.isEmpty() || ev.id in filedCalIds || !claimedEvents.add(ev.id)) continue
        // Within 20 minutes of an entry counts as the same meeting.
        when (val idx = adopted.indexOfFirst { e -> e.event == null && abs(e.at - startMs) <= CAL_DAILY_EVENT_MS }) {
            // A cal-only entry is made only when no entry without an event is within the window.
            -1 -> result.add(TriageEntry(
                key = "c:${ev.id}", siteKey = siteKey,
                at = startMs, event = ev, cal = true,
            ))
            else -> adopted[idx] = adopted[idx].copy(event = ev)
        }
    }
    result.addAll(adopted)

    // The sort is stable. On equal times the order is unfiled meetings, then calendar-only
    // entries, then dailies.
    return result.sortedByDescending { it.at }
}

fun triageShows(e: TriageEntry, filter: TriageFilter, query: String, sel: TriageEntry? = null): Boolean {
    val facetOk = when (filter) {
        // The selected entry, matched on both siteKey and key, stays visible in REVIEW with
        // nothing pending. Archived entries still never show here.
        TriageFilter.REVIEW -> !e.archived && (e.pending > 0 || e.inflight || e.current ||
            (sel != null && e.siteKey == sel.siteKey && e.key == sel.key))
        TriageFilter.ARCHIVED -> e.archived
        TriageFilter.ALL -> !e.archived
    }
    if (!facetOk) return false
    val q = query.trim()
    if (q.isEmpty()) return true
    // The query must be part of the phrase "daily meeting", so "meet" matches every daily entry.
    return (e.daily && "daily meeting".contains(q, ignoreCase = true)) ||
        e.event?.subject?.contains(q, ignoreCase = true) == true ||
        e.meetings.any { m ->
            meetingTitle(m).contains(q, ignoreCase = true) ||
                m.items.any { it.title.contains(q, ignoreCase = true) }
        }
}

/** Day-granular bucket of [at] relative to [now]. */
fun triageBucket(at: Long, now: Long, zone: ZoneId): TriageBucket {
    val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val d = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    return when {
        // If today is the 10th: the 9th is YESTERDAY, the 4th to 8th are WEEK, and the 3rd is
        // EARLIER.
        d.isAfter(day) -> TriageBucket.UPCOMING
        d == day -> TriageBucket.TODAY
        d == day.minusDays(1) -> TriageBucket.YESTERDAY
        d.isAfter(day.minusDays(7)) -> TriageBucket.WEEK
        else -> TriageBucket.EARLIER
    }
}

/**
 * The shown entries as ordered time buckets. Upcoming sorts ascending
 * (nearest first); the rest keep their input order.
 */
fun triageBuckets(
    entries: List<TriageEntry>,
    filter: TriageFilter,
    query: String,
    now: Long,
    zone: ZoneId,
    sel: TriageEntry? = null,
): List<Pair<TriageBucket, List<TriageEntry>>> {
    val filtered = entries.filter { triageShows(it, filter, query, sel) }
    // Buckets follow TriageBucket declaration order, and empty buckets are left out.
    val grouped = filtered.groupBy { triageBucket(it.at, now, zone) }.toSortedMap()
    return grouped.entries.map { (b, list) ->
        b to if (b == TriageBucket.UPCOMING) list.sortedBy { it.at } else list
    }
}

/** Where to jump after finishing [current]: first other entry left with pending items, else nothing. */
fun triageNext(ordered: List<TriageEntry>, current: TriageEntry): TriageEntry? {
    val i = ordered.indexOfFirst { it.siteKey == current.siteKey && it.key == current.key }
    // The search wraps past the end, never returns current itself, and scans the whole list when
    // current isn't found.
    val rest = if (i >= 0) ordered.drop(i + 1) + ordered.take(i) else ordered
    return rest.firstOrNull { it.pending > 0 && !it.archived }
}

/** Display title for a triage entry. */
fun triageTitle(e: TriageEntry): String = when {
    e.cal -> (e.event?.subject ?: "").jsTrim().ifEmpty { "(no title)" }
    e.daily -> "Daily meeting"
    else -> e.meetings.firstOrNull()?.let(::meetingTitle) ?: "Untitled meeting"
}

/** The daily-brief run's status as the detail page words it. */
fun triageBriefStatus(e: TriageEntry): String? {
    if (!e.daily) return null
    // Without a brief, only upcoming or current dailies say "No brief yet". Any status other than
    // running or failed reads as ready.
    val brief = e.brief ?: return if (e.upcoming || e.current) "No brief yet" else null
    return when (brief.status) {
        "running" -> "Brief being written…"
        "failed" -> "Brief not written"
        else -> "Brief ready"
    }
}

/**
 * Labels of the meeting-label misses, most recent first, with the part from '@' on
 * dropped and duplicates removed.
 */
fun meetingLabelMissLabels(misses: Map<String, MeetingLabelMiss>): List<String> =
    misses.entries.sortedByDescending { it.value.at }.map { it.key.substringBefore('@') }.distinct()

/**
 * Names entered in the focus editor: trimmed, blank lines skipped,
 * duplicates dropped (case-insensitively).
 */
fun focusNames(text: String): List<String> {
    val out = ArrayList<String>()
    for (line in text.lines()) {
        val n = line.trim()
        // The first spelling seen is kept.
        if (n.isNotEmpty() && out.none { it.equals(n, ignoreCase = true) }) out.add(n)
    }
    return out
}
