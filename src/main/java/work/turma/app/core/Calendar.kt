package work.turma.app.core

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import work.turma.app.model.CalendarAnswer
import work.turma.app.model.CalendarCapture
import work.turma.app.model.CalendarEvent
import work.turma.app.model.CalendarHost
import work.turma.app.model.Holiday
import work.turma.app.model.Meeting

/** Zoom ladder: the hours of the day a pane shows, largest first. */
val CAL_ZOOMS = listOf(24f, 16f, 12f, 10f, 8f, 6f, 4f)
const val CAL_DAILY_EVENT_MS = 20L * 60_000L
const val CAL_UPCOMING_MS = 7L * 86_400_000L  // how far ahead upcoming meetings look
const val CAL_DAY_MS = 86_400_000L
const val CAL_WORK_FROM_H = 9
const val CAL_WORK_UNTIL_H = 17
const val CAL_OPEN_AT_H = 8
const val CAL_MIN_LAYOUT_MIN = 20
const val CAL_SLOT_MIN_DP = 10f

const val CAL_ZOOM_DEFAULT_H = 10f   // opening zoom, also used when the stored zoom is NaN

/**
 * Finite values clamp to the range of 4 to 24 hours.
 */
fun calZoomClamp(h: Float) = if (h.isNaN()) CAL_ZOOM_DEFAULT_H else h.coerceIn(CAL_ZOOMS.last(), CAL_ZOOMS.first())

/** The next ladder value: for `dir > 0` the next smaller hour count, otherwise the next larger;
 *  null at the end of the ladder. */
fun calZoomStep(h: Float, dir: Int): Float? = if (dir > 0)
    /**
     * The 0.01 tolerance makes a stored value just off a ladder step count as that step. From 10,
     * the step in is 8 and the step out is 12.
     */
    CAL_ZOOMS.firstOrNull { it < h - 0.01f } else CAL_ZOOMS.lastOrNull { it > h + 0.01f }

/**
 * The slot height a drawn pane gets: the pane height divided by the half-hour slots of the
 * zoomed hours, never under ten dp.
 */
fun calSlotDp(paneDp: Float, hours: Float): Float =
    max(CAL_SLOT_MIN_DP, paneDp / (calZoomClamp(hours) * 2f))

/** Sunday that starts the week containing `d` (`d` itself when it falls on a Sunday). */
fun calWeekStart(d: LocalDate): LocalDate {
    // DayOfWeek runs from 1 (Monday) to 7 (Sunday), and mod 7 makes Sunday 0. A Wednesday (3)
    // therefore steps back three days.
    val dow = d.dayOfWeek.value % 7
    return d.minusDays(dow.toLong())
}

/** The days a mode shows, ascending from `anchor`. */
fun calVisibleDays(anchor: LocalDate, mode: CalMode): List<LocalDate> {
    val start = when (mode) {
        // Monday, one day after the week's Sunday.
        CalMode.WORK -> calWeekStart(anchor).plusDays(1) // Mon
        CalMode.WEEK -> calWeekStart(anchor)             // Sun
        else -> anchor
    }
    return List(mode.days) { start.plusDays(it.toLong()) }
}

/** Step the anchor one view: a week in week views, `mode.days` otherwise. `dir` -1 back, +1 forward. */
fun calStep(anchor: LocalDate, mode: CalMode, dir: Int): LocalDate =
    anchor.plusDays(dir.toLong() * if (mode.weekly) 7 else mode.days)

/** Swipe step: a whole [calStep] in week views, a single day otherwise. */
fun calSwipeStep(anchor: LocalDate, mode: CalMode, dir: Int): LocalDate =
    if (mode.weekly) calStep(anchor, mode, dir) else anchor.plusDays(dir.toLong())

/** The days a swipe to either side would bring in: the neighbouring ranges of [calSwipeStep],
 *  each without the days already shown. */
fun calSwipeNeighbours(anchor: LocalDate, mode: CalMode): Pair<List<LocalDate>, List<LocalDate>> {
    val shown = calVisibleDays(anchor, mode).toSet()
    // Days drop out only where the swipe step is shorter than the shown range. For a mode showing
    // three days from the anchor, each side brings in one new day.
    fun side(dir: Int) = calVisibleDays(calSwipeStep(anchor, mode, dir), mode).filter { it !in shown }
    return side(-1) to side(+1)
}

/** Distinct week starts covering `days`. */
fun calWeeksOf(days: List<LocalDate>): List<LocalDate> = days.map(::calWeekStart).distinct()

/**
 * Every week the grid must hold: the visible ones plus one week on each side.
 */
fun calWantedWeeks(days: List<LocalDate>): List<LocalDate> {
    val weeks = calWeeksOf(days)
    // `days` must be non-empty, because first() throws otherwise.
    return (listOf(weeks.first().minusWeeks(1)) + weeks + listOf(weeks.last().plusWeeks(1)))
}

/** The weeks covering now through [CAL_UPCOMING_MS] ahead. */
fun calUpcomingWeeks(now: Long, zone: ZoneId): List<LocalDate> =
    calWeeksOf(listOf(calDay(now, zone), calDay(now + CAL_UPCOMING_MS, zone)))

/** Day a millisecond instant falls on in `zone`. */
fun calDay(ms: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

/** Instant (ms) of local midnight on `d` in `zone` — tolerant of DST gaps/overlaps. */
fun calDayStartMs(d: LocalDate, zone: ZoneId): Long =
    d.atStartOfDay(zone).toInstant().toEpochMilli()

/** A single plain day: one pass-0 run over all 1440 wall minutes. */
val CAL_DAY_AXIS = CalAxis(listOf(CalAxisSeg(0, 1440, 0, 0)), 1440)

/** The zone's UTC offset in minutes at an instant. */
private fun calOffMin(ms: Long, zone: ZoneId): Int =
    zone.rules.getOffset(Instant.ofEpochMilli(ms)).totalSeconds / 60

/**
 * One local day as pieces of real minutes `e0..e1` (from the day's start), each beginning at
 * wall minute `w0`. A day without an offset change is one piece; otherwise the day splits where
 * the offset changes. When the wall clock goes back, the repeated wall minutes form a pass-1
 * piece, followed by a pass-0 piece resuming at the wall minute before the change.
 */
fun calDayPieces(day: LocalDate, zone: ZoneId): List<CalPiece> {
    val startMs = calDayStartMs(day, zone)
    val untilMs = calDayStartMs(day.plusDays(1), zone)
    // 1440 on a plain day, and 1380 or 1500 on a day whose offset moves by an hour.
    val realMins = ((untilMs - startMs) / 60_000L).toInt()
    // Usually 0, but later when the zone skips local midnight and the day starts at the first
    // valid time.
    val local0 = Instant.ofEpochMilli(startMs).atZone(zone).let { it.hour * 60 + it.minute }
    val offLo = calOffMin(startMs, zone)
    // Only the first and last millisecond are compared, so a day is split at one offset change at
    // most.
    val offHi = calOffMin(untilMs - 1L, zone)
    if (offLo == offHi) return listOf(CalPiece(0, realMins, local0, 0))
    // Binary search for the first real minute carrying the new offset.
    var lo = 0
    var hi = realMins - 1
    // Keeps minute lo on the old offset and minute hi on the new one, and stops when they are
    // adjacent, so hi is the first minute carrying the new offset.
    while (hi - lo > 1) { val mid = (lo + hi) ushr 1; if (calOffMin(startMs + mid * 60_000L, zone) == offLo) lo = mid else hi = mid }
    val foldWall = local0 + hi
    // Fall-back example: the offset drops by 60 at wall 02:00 (hi = 120), so foldWall = 120 and
    // resumeWall = 60. The pieces are real 0..120 at wall 0, real 120..180 at wall 60 in pass 1,
    // and real 180..1500 at wall 120. A spring-forward rise of 60 gives real 0..120 at wall 0 and
    // real 120..1380 at wall 180.
    val resumeWall = foldWall + (offHi - offLo)
    val out = mutableListOf(CalPiece(0, hi, local0, 0))
    if (resumeWall < foldWall) { // zone repeats a display minute; pass 1 re-labels its minutes
        val resumeReal = hi + (foldWall - resumeWall)
        out += CalPiece(hi, resumeReal, resumeWall, 1)
        out += CalPiece(resumeReal, realMins, foldWall, 0)
    } else
        out += CalPiece(hi, realMins, resumeWall, 0)  // spring-forward gap: the wall clock jumps
    // Drops zero-length pieces.
    return out.filter { it.e1 > it.e0 }
}

/**
 * The shared vertical axis of the given days: the merged pass-0 wall-minute runs of all days,
 * cut at the ends of any repeated (pass-1) hours, with each repeated hour placed before the
 * first pass-0 run starting at or after its end, and every run stacked top to bottom.
 * The total falls back to 1440 for an empty axis.
 */
fun calGridAxis(days: List<LocalDate>, zone: ZoneId): CalAxis {
    val runs = mutableListOf<IntArray>()
    val noted = LinkedHashMap<String, CalAxisSeg>()   // pass-1 runs, keyed "w0|end"
    for (d in days) for (p in calDayPieces(d, zone)) {
        // The wall minute at which the piece ends.
        val end = p.w0 + (p.e1 - p.e0)
        // Each repeated range is kept once across all days. `at` is the instant of its first
        // minute on the first day that has it, and it is read later for zone names.
        if (p.pass == 1) noted.getOrPut("${p.w0}|$end") { CalAxisSeg(p.w0, end, 1, 0, calDayStartMs(d, zone) + p.e0 * 60_000L) }
        else runs += intArrayOf(p.w0, end)
    }
    runs.sortBy { it[0] }
    val busy = mutableListOf<IntArray>()
    for (iv in runs) {
        val last = busy.lastOrNull()
        // Touching runs merge too, so 0..120 and 120..1440 become one run before the cuts. On a
        // spring-forward day alone, 0..120 and 180..1440 stay apart and the skipped hour has no
        // place on the axis. Another shown day that covers that hour fills it in.
        if (last != null && iv[0] <= last[1]) last[1] = max(last[1], iv[1]) else busy += intArrayOf(iv[0], iv[1])
    }
    val folds = noted.values.map { it.to }
    val segs = mutableListOf<CalAxisSeg>()
    for (iv in busy) {  // split each run at the ends of the repeated hours inside it
        val cuts = (listOf(iv[0]) + folds.filter { it > iv[0] && it < iv[1] }.sorted() + listOf(iv[1]))
        for (i in 0 until cuts.size - 1) segs += CalAxisSeg(cuts[i], cuts[i + 1], 0, 0)
    }
    for (n in noted.values.sortedBy { it.to }) {
        // Put the repeated hour before the first pass-0 run that starts at or after its end.
        val at = segs.indexOfFirst { it.pass == 0 && it.from >= n.to }.takeIf { it >= 0 } ?: segs.size
        segs.add(at, n)
    }
    // Fall-back example: the runs 0..120 and 120..1440, with the repeated hour 60..120 between
    // them, get tops 0, 120 and 180, for a total of 1500.
    var top = 0
    segs.replaceAll { s -> val t = s.copy(top = top); top += s.to - s.from; t }
    // An empty `days` gives no runs but still a total of 1440.
    return CalAxis(segs, top.takeIf { it > 0 } ?: 1440)
}

/** Axis position of wall minute `w` in `pass`, or -1 when no run holds it; `end` makes a run's end inclusive. */
fun calAxisAt(axis: CalAxis, w: Double, pass: Int, end: Boolean = false): Double {
    // With `end`, a minute on a boundary belongs to the run that ends there: on the fall-back
    // axis, wall 120 gives 120 rather than 180.
    for (s in axis.segs) if (s.pass == pass && if (end) w > s.from && w <= s.to else w >= s.from && w < s.to) return s.top + (w - s.from)
    return -1.0
}

/** Axis position of instant `ms` on `day`; `end` places an instant on a boundary at the end of the run before it. */
fun calGridMin(ms: Long, day: LocalDate, zone: ZoneId, axis: CalAxis, end: Boolean = false): Double {
    val startMs = calDayStartMs(day, zone)
    val dayMins = ((calDayStartMs(day.plusDays(1), zone) - startMs) / 60_000L).toDouble()
    val real = (ms - startMs) / 60_000.0
    val pieces = calDayPieces(day, zone)
    // Instants before the day start map to the day's first piece. With `end`, an instant exactly
    // at the day start still goes through the piece lookup.
    if (real <= 0 && !(end && real == 0.0)) return max(0.0, calAxisAt(axis, pieces[0].w0.toDouble(), pieces[0].pass))
    // Anything at or after the next local midnight sits at the bottom of the axis.
    if (real >= dayMins) return axis.total.toDouble()
    val p = pieces.firstOrNull { if (end) real > it.e0 && real <= it.e1 else real >= it.e0 && real < it.e1 } ?: pieces.last()
    val w = p.w0 + (real - p.e0)
    // Falls back to pass 0 when the axis has no run of this pass at `w`; a minute found in neither
    // clamps to 0.
    return max(0.0, calAxisAt(axis, w, p.pass, end).takeIf { it >= 0.0 } ?: calAxisAt(axis, w, 0, end))
}

/** The instant behind axis position `m` on `day`; past the axis, the start of the next day. */
fun calGridMs(m: Int, day: LocalDate, zone: ZoneId, axis: CalAxis): Long {
    val startMs = calDayStartMs(day, zone)
    val pieces = calDayPieces(day, zone)
    var top = m
    for (s in axis.segs) {
        val segEnd = s.top + (s.to - s.from)
        if (top >= segEnd) continue
        val w = s.from + max(0, top - s.top)
        val p = pieces.firstOrNull { it.pass == s.pass && w >= it.w0 && w < it.w0 + (it.e1 - it.e0) }
        if (p != null) return startMs + (p.e0 + (w - p.w0)) * 60_000L
        // No minute of this day behind `w`: take the next piece starting inside the run.
        val next = pieces.filter { it.pass == s.pass && it.w0 > w && it.w0 < s.to }.minByOrNull { it.w0 }
        // Nothing of this day falls later in the run, so the search resumes at the next run.
        if (next == null) { top = segEnd; continue }
        return startMs + next.e0 * 60_000L
    }
    // Positions past every run map to the next day's start.
    return calDayStartMs(day.plusDays(1), zone)
}

/**
 * The axis ranges with no minute of `day` behind them, adjacent ones merged.
 */
fun calGridGaps(day: LocalDate, zone: ZoneId, axis: CalAxis): List<CalGap> {
    val pieces = calDayPieces(day, zone)
    val out = mutableListOf<CalGap>()
    for (s in axis.segs) {
        var w = s.from
        while (w < s.to) {
            // On a day without a repeated hour, a pass-1 run taken from another day has no piece
            // and becomes a whole gap.
            val p = pieces.firstOrNull { it.pass == s.pass && w >= it.w0 && w < it.w0 + (it.e1 - it.e0) }
            if (p != null) { w = min(s.to, p.w0 + (p.e1 - p.e0)); continue }
            val g0 = w
            // A gap ends at the next piece start of the same pass, or at the run's end.
            val pend = pieces.filter { it.pass == s.pass && it.w0 > w }.map { it.w0 }.plus(s.to).min()
            val top = s.top + (g0 - s.from)
            val prev = out.lastOrNull()
            // Gaps that meet on the axis merge, so a gap running across a run boundary is reported
            // once.
            if (prev != null && prev.top + prev.len == top) out[out.size - 1] = prev.copy(len = prev.len + pend - g0)
            else out += CalGap(top, pend - g0, s.pass)
            w = pend
        }
    }
    return out
}

/** A row for each whole wall hour on the axis, with the zone name where the hour falls in a repeated hour. */
fun calGridHours(axis: CalAxis, zone: ZoneId, locale: Locale): List<CalHourRow> {
    val zf = DateTimeFormatter.ofPattern("zzz", locale)
    fun zname(ms: Long) = zf.format(Instant.ofEpochMilli(ms).atZone(zone))
    val folds = axis.segs.filter { it.pass == 1 }
    val out = mutableListOf<CalHourRow>()
    for (s in axis.segs) {
        // Rounds up to the next whole hour: a run starting at minute 61 gets its first row at 120.
        var h = ((s.from + 59) / 60) * 60
        while (h < s.to) {
            val f = folds.firstOrNull { h in it.from until it.to }
            // A pass-1 row names the zone at the repeated instant. A pass-0 row at the same wall
            // minute steps back one fold length, which names the earlier offset.
            val zn = if (f == null) "" else if (s.pass == 1) zname(f.at + (h - f.from) * 60_000L)
                     else zname(f.at + (h - f.from - (f.to - f.from)) * 60_000L)
            // The hour label wraps at 24.
            out += CalHourRow(s.top + (h - s.from), (h / 60) % 24, zn)
            h += 60
        }
    }
    return out
}

/**
 * Moves an axis position from one axis to another through its wall minute: the same pass if
 * the target has it, else pass 0, else the next pass-0 run after it, else the target's end.
 */
fun calAxisRemap(from: CalAxis, to: CalAxis, m: Double): Double {
    // A position past the end counts as in the last run.
    val s = from.segs.firstOrNull { m >= it.top && m < it.top + (it.to - it.from) } ?: from.segs.last()
    // Clamped so the wall minute never passes the run's end.
    val w = s.from + min(m - s.top, (s.to - s.from).toDouble())
    var top = calAxisAt(to, w, s.pass)
    if (top < 0 && s.pass == 1) top = calAxisAt(to, w, 0)
    // When no run holds `w` in the target, this uses the next pass-0 run starting after it, else
    // the target's bottom.
    if (top < 0) return to.segs.firstOrNull { it.pass == 0 && it.from > w }?.top?.toDouble() ?: to.total.toDouble()
    return top
}

/**
 * A missing start or end reads as 0. Drawable checks keep such rows out of the grid.
 */
private fun eventStartMs(ev: CalendarEvent) = ev.startMs ?: 0L
private fun eventEndMs(ev: CalendarEvent) = ev.endMs ?: 0L

// ── Which events render where on the grid ───────────────────────────────────

/** An event can be drawn only with both a start and an end. */
fun calDrawable(ev: CalendarEvent) = ev.startMs != null && ev.endMs != null

/** All-day events and those lasting a day or more go in the band, not the timed grid. */
fun calInBand(ev: CalendarEvent) = ev.allDay || (eventEndMs(ev) - eventStartMs(ev)) >= CAL_DAY_MS

/** Rendered on `day`: a timed/instant occurrence that STARTS there, or a real interval overlapping it.
 *  Day-start exclusive keeps a midnight-ending meeting off tomorrow's cell. */
fun calOnDay(ev: CalendarEvent, day: LocalDate, zone: ZoneId): Boolean {
    val dayStart = calDayStartMs(day, zone)
    val dayEnd = calDayStartMs(day.plusDays(1), zone)
    // A real interval is half-open at both day ends, so a meeting ending exactly at midnight does
    // not reach the next day. A zero-length or inverted event is tested by its start alone.
    return if (eventEndMs(ev) > eventStartMs(ev))
        eventStartMs(ev) < dayEnd && eventEndMs(ev) > dayStart
    else eventStartMs(ev) in dayStart until dayEnd
}

/** Cell styling for a row: canceled, past, tentative, free, out of office, Tenir. */
fun calStyle(ev: CalendarEvent, now: Long): CalStyle {
    val tentative = ev.busy == "tentative" || ev.myResponse == "tentative" || ev.myResponse == "notResponded"
    return CalStyle(
        ev.canceled,
        ev.endMs != null && max(eventEndMs(ev), eventStartMs(ev)) < now,
        tentative,
        !tentative && (ev.busy == "free" || ev.myResponse == "declined"),
        ev.busy == "outOfOffice",
        ev.tenir,
    )
}

/** The visible title: the trimmed subject or "(no title)", prefixed when the occurrence is canceled. */
fun calTitle(ev: CalendarEvent): String {
    val raw = ev.subject.jsTrim().ifEmpty { "(no title)" }
    return if (ev.canceled) "Canceled: $raw" else raw
}

/** Show-as states that do not count as a meeting. */
private val NOT_MEETING_BUSY = setOf("free", "outOfOffice", "workingElsewhere")

/**
 * An upcoming meeting: an Outlook row with an org, a real timed meeting, not canceled, declined,
 * free or away, not yet captured, ending after `now` and starting within [CAL_UPCOMING_MS].
 */
fun calIsUpcomingMeeting(ev: CalendarEvent, now: Long): Boolean =
    !ev.tenir && ev.org.isNotEmpty() &&
        calRealMeeting(ev) && calDrawable(ev) && !calInBand(ev) && !ev.canceled &&
        ev.myResponse != "declined" && ev.busy !in NOT_MEETING_BUSY &&
        ev.meetings.isEmpty() && eventEndMs(ev) > now && eventStartMs(ev) < now + CAL_UPCOMING_MS

/** The event's meeting flag, else whether it has another attendee than organizer or resources, a join link, or is online. */
fun calRealMeeting(ev: CalendarEvent): Boolean = ev.meeting ?: (ev.attendees.any { it.role != "organizer" && it.role != "resource" } || (ev.joinUrl.isNotEmpty() || ev.isOnlineMeeting))

/**
 * Duplicate ids keep the first occurrence, ordered by start, then by end.
 */
fun calUpcoming(site: String, events: List<CalendarEvent>, now: Long): List<CalendarEvent> =
    events.filter { it.calOrgsOf().contains(site) && calIsUpcomingMeeting(it, now) }
        .distinctBy { it.id }.sortedWith(compareBy({ eventStartMs(it) }, { eventEndMs(it) }))

/** Where a row's notes live: a Tenir row's own meeting, else its first capture, else an upcoming
 *  meeting's event; null when there is none. */
fun calNotesTarget(ev: CalendarEvent, now: Long): NotesTarget? {
    // The order of preference is the Tenir row's own meeting, then a capture, then an upcoming
    // meeting keyed by event id.
    if (ev.tenir && ev.site.isNotEmpty() && ev.meetingId.isNotEmpty()) return NotesTarget(ev.site, ev.meetingId)
    val captured = ev.meetings.firstOrNull { it.site.isNotEmpty() && it.meetingId.isNotEmpty() }
    if (captured != null) return NotesTarget(captured.site, captured.meetingId)
    if (calIsUpcomingMeeting(ev, now)) return NotesTarget(ev.org, eventKey = ev.id)
    return null
}

/** A stored meeting as the calendar addresses it: its calendar start if known, else when it started. */
fun calMeetingTarget(site: String, m: Meeting) = CalTarget(m.calendarEvent?.startMs ?: m.startedAt, site, m.meetingId, m.calendarEventId)

/** Does this row carry the reveal target — by meeting id (a Tenir row's own, or one of an Outlook
 *  row's captures), else by event id on a non-Tenir row. */
fun calRevealHit(ev: CalendarEvent, t: CalTarget): Boolean {
    if (t.meetingId.isNotEmpty()) {
        // A Tenir row matches only by its own meeting id, never by event id.
        if (ev.tenir) return ev.site == t.site && ev.meetingId == t.meetingId
        if (ev.meetings.any { it.site == t.site && it.meetingId == t.meetingId }) return true
    }
    // Event-id matching applies only to non-Tenir rows.
    return t.eventId.isNotEmpty() && !ev.tenir && ev.id == t.eventId
}

/** Find the reveal target among `events`, preferring a Tenir row matched by meeting id over any other hit. */
fun calRevealFind(events: List<CalendarEvent>, t: CalTarget): CalendarEvent? =
    events.firstOrNull { t.meetingId.isNotEmpty() && it.tenir && calRevealHit(it, t) }
        ?: events.firstOrNull { calRevealHit(it, t) }

// ── Timed segments + overlap layout ───────────────────

/**
 * Lay out one day's timed blocks into overlap columns. Sorted by top, longer first on ties; each
 * takes the first column free at its top. A group closes once a block starts below all of it; then
 * each block spans right until a column holding an overlapping block.
 */
fun calLayoutDay(segs: List<CalSeg>): List<CalSeg> {
    // Ties on top put the taller block first, so it takes the leftmost column.
    val sorted = segs.sortedWith(compareBy<CalSeg> { it.top }.thenByDescending { it.bottom })
    val out = mutableListOf<CalSeg>()
    var group = mutableListOf<CalSeg>()
    // Holds the bottom of the last block in each column; its size is the group's column count.
    var lastEnd = MutableList(0) { 0.0 }
    var groupEnd = Double.NEGATIVE_INFINITY
    fun finish() {
        for (a in group) {
            var span = 1
            // Stops at the first column to the right holding a block that overlaps this one in
            // time.
            while (a.col + span < lastEnd.size) { if (group.any { it.col == a.col + span && it.top < a.bottom && it.bottom > a.top }) break; span++ }
            out += a.copy(cols = lastEnd.size, span = span)
        }
        group = mutableListOf(); lastEnd = MutableList(0) { 0.0 }; groupEnd = Double.NEGATIVE_INFINITY
    }
    for (seg in sorted) {
        // The group closes only when a block starts at or below the bottom of every block in it.
        if (group.isNotEmpty() && seg.top >= groupEnd) finish()
        // A column is free once its last block ended at or before this top, so back-to-back blocks
        // share a column. Example: A 0–60, B 30–90 and C 60–120 put A and C in column 0 and B in
        // column 1, for two columns.
        var col = lastEnd.indexOfFirst { it <= seg.top }
        if (col < 0) { col = lastEnd.size; lastEnd += seg.bottom } else lastEnd[col] = seg.bottom
        group += seg.copy(col = col); groupEnd = max(groupEnd, seg.bottom)
    }
    if (group.isNotEmpty()) finish()
    return out
}

/** The minutes a block is laid out with so it is at least `floorDp` tall (30 minutes per slot), never under 20. */
fun calMinLayoutMin(slotDp: Float, floorDp: Float): Double =
    if (slotDp <= 0f) CAL_MIN_LAYOUT_MIN.toDouble() else max(CAL_MIN_LAYOUT_MIN.toDouble(), floorDp.toDouble() / slotDp * 30.0)

/** One day's timed events as laid-out segments. */
fun calDaySegments(events: List<CalendarEvent>, day: LocalDate, zone: ZoneId, minLayoutMin: Double = CAL_MIN_LAYOUT_MIN.toDouble(), axis: CalAxis = calGridAxis(listOf(day), zone)): List<CalSeg> {
    val mapped = events.filter { calDrawable(it) && !calInBand(it) && calOnDay(it, day, zone) }
        .map {
            val top = calGridMin(eventStartMs(it), day, zone, axis)
            // The end is never above the top. Instants, whose end is not after their start, get
            // zero height.
            val end = if (eventEndMs(it) > eventStartMs(it)) max(top, calGridMin(eventEndMs(it), day, zone, axis, true)) else top
            // The layout bottom is at least `minLayoutMin` below the top and is cut at the axis
            // bottom; the true end keeps its own field. With the default of 20, a 10-minute
            // meeting is laid out 20 minutes tall.
            CalSeg(it, top, end, min(axis.total.toDouble(), max(end, top + minLayoutMin)))
        }
    return calLayoutDay(mapped)
}

/** Band events for a single day. */
fun calBandEvents(events: List<CalendarEvent>, day: LocalDate, zone: ZoneId): List<CalendarEvent> =
    events.filter { calDrawable(it) && calInBand(it) && calOnDay(it, day, zone) }

// ── Holidays + host notices ───────────────────────────────────────

fun calDayKey(d: LocalDate): String = d.toString()

/**
 * The distinct orgs the holidays on `day` are off for, limited to [keys] unless it is empty.
 */
fun calOffOrgs(day: LocalDate, holidays: List<Holiday>, keys: Set<String>): List<String> {
    // Holiday dates are compared as the ISO text produced by LocalDate.toString.
    val key = calDayKey(day)
    return holidays.filter { it.date == key }.flatMap { it.offFor }
        .filter { it.isNotEmpty() && (keys.isEmpty() || keys.contains(it)) }.distinct()
}

/**
 * One notice per host that is offline, reported a sync error, or is still syncing the week
 * (pending, or no synced range covering it while online).
 */
fun calHostNotices(cal: CalendarAnswer?, weekFromMs: Long, weekUntilMs: Long): List<HostNotice> {
    val notices = mutableListOf<HostNotice>()
    for (h in cal?.hosts ?: emptyList()) {
        // A range is a from/until pair. Entries with fewer than two values are ignored, and a
        // range must span the whole week.
        val covered = h.ranges.any { it.size >= 2 && it[0] <= weekFromMs && it[1] >= weekUntilMs }
        // Only an explicit false means offline, and a known-offline host is never shown as
        // syncing.
        val n = HostNotice(host = h.host, device = h.device.ifEmpty { h.host.bareKey() }, syncedAt = h.syncedAt, offline = h.online == false, error = h.lastError, syncing = h.online != false && (h.pending || !covered), never = !covered)
        if (n.offline || n.error.isNotEmpty() || n.syncing) notices += n
    }
    return notices
}

/** How long ago `ms` was: empty when never, relative under a day, else the absolute time. */
fun calAgo(ms: Long, now: Long, zone: ZoneId, locale: Locale): String {
    // Zero or a negative value means never synced.
    if (ms <= 0L) return ""
    // Future times clamp to 0 and read "just now". Seconds are rounded, so 89.6 s reads "1 min
    // ago" and 7200 s reads "2 h ago".
    val secs = max(0L, Math.round((now - ms) / 1000.0))
    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60} min ago"
        secs < 86400 -> "${secs / 3600} h ago"
        else -> DateTimeFormatter.ofPattern("MMM d, h:mm a", locale).format(Instant.ofEpochMilli(ms).atZone(zone))
    }
}

/** One sentence about one host's sync state. */
fun calNoticeText(n: HostNotice, now: Long, zone: ZoneId, locale: Locale): String {
    val ago = calAgo(n.syncedAt, now, zone, locale)
    val why = if (n.error.isNotEmpty()) " Last sync problem: ${n.error}" else ""
    return when {
        // Offline wins over an error and over syncing, but the error text is still appended.
        n.offline -> (if (n.never) "${n.device} is offline and has not synced this week; its events may be missing." else "${n.device} is offline — showing its calendar as last synced${if (ago.isNotEmpty()) " $ago" else ""}.") + why
        n.error.isNotEmpty() -> "${n.device}: the calendar sync reported a problem — ${n.error}${if (ago.isNotEmpty()) " (last synced $ago)" else ""}."
        else -> "Syncing ${n.device}'s Outlook for this week…"
    }
}

/** Every capture one row references, in order — a Tenir row's own, else its linked meetings. */
fun calCapturesOf(ev: CalendarEvent): List<CalendarCapture> =
    if (ev.tenir) (if (ev.site.isNotEmpty() && ev.meetingId.isNotEmpty()) listOf(CalendarCapture(ev.site, ev.meetingId)) else emptyList())
    else ev.meetings.filter { it.site.isNotEmpty() && it.meetingId.isNotEmpty() }

fun calMeetingOf(meetings: Map<String, List<Meeting>>, c: CalendarCapture): Meeting? = meetings[c.site]?.find { it.meetingId == c.meetingId }

/** Summed open proposals of the unarchived referenced meetings + whether any is queued or running. */
fun calBadge(ev: CalendarEvent, meetings: Map<String, List<Meeting>>): CalBadge {
    var pending = 0; var reading = false
    for (c in calCapturesOf(ev)) {
        val m = calMeetingOf(meetings, c)
        if (m == null) {
            // When no meeting is loaded for this capture, a Tenir row falls back to its own
            // status.
            if (ev.tenir && (reading || ev.status == "queued" || ev.status == "running")) reading = true
            continue
        }
        // Only unarchived meetings add proposals, while any meeting can mark reading.
        if (m.archivedAt <= 0L) pending += meetingPendingCount(m)
        if (!reading && (m.status == "queued" || m.status == "running")) reading = true
    }
    return CalBadge(pending, reading)
}

fun calBadgeText(b: CalBadge): String = when {
    // Singular for exactly one proposal.
    b.pending > 0 -> "${b.pending} proposal${if (b.pending == 1) "" else "s"} to review"
    b.reading -> "the meeting is being read"
    else -> ""
}

// ── Formatting ─────

private fun timeFmt(locale: Locale) = DateTimeFormatter.ofPattern("h:mm a", locale)

fun calTime(ms: Long, zone: ZoneId, locale: Locale): String = timeFmt(locale).format(Instant.ofEpochMilli(ms).atZone(zone))

fun calSpan(s: Long, e: Long, zone: ZoneId, locale: Locale): String {
    if (e <= s) return calTime(s, zone, locale)
    val a = Instant.ofEpochMilli(s).atZone(zone)
    val b = Instant.ofEpochMilli(e).atZone(zone)
    // Across an offset change, both ends carry the zone name so the times stay unambiguous.
    if (a.offset != b.offset) {
        val f = DateTimeFormatter.ofPattern("h:mm a z", locale)
        return "${f.format(a)} – ${f.format(b)}"
    }
    return "${calTime(s, zone, locale)} – ${calTime(e, zone, locale)}"
}

fun calLongDay(d: LocalDate, locale: Locale): String = DateTimeFormatter.ofPattern("EEEE, MMMM d", locale).format(d)

fun calLongSpan(s: Long, e: Long, zone: ZoneId, locale: Locale): String {
    val day = calLongDay(calDay(s, zone), locale)
    return when {
        e > s && calDay(s, zone) != calDay(e, zone) -> "$day, ${calTime(s, zone, locale)} – ${calLongDay(calDay(e, zone), locale)}, ${calTime(e, zone, locale)}"
        else -> "$day, ${calSpan(s, e, zone, locale)}"
    }
}

fun calWhenText(ev: CalendarEvent, zone: ZoneId, locale: Locale): String {
    if (!ev.allDay) return calLongSpan(eventStartMs(ev), eventEndMs(ev), zone, locale)
    // The end is exclusive, so stepping one millisecond back gives the last day. A one-day event
    // ending at the next midnight shows one date.
    val a = calDay(eventStartMs(ev), zone); val b = calDay(eventEndMs(ev) - 1, zone)
    return if (eventEndMs(ev) > eventStartMs(ev) && b != a) "${calLongDay(a, locale)} – ${calLongDay(b, locale)}, all day"
    else "${calLongDay(a, locale)}, all day"
}

/** Header label for the visible range. */
fun calRangeLabel(days: List<LocalDate>, locale: Locale): String {
    // `days` must be non-empty.
    val first = days.first(); val last = days.last()
    val full = DateTimeFormatter.ofPattern("MMMM d, yyyy", locale)
    return when {
        first == last -> full.format(first)
        first.year != last.year -> "${full.format(first)} – ${full.format(last)}"
        first.month != last.month -> "${DateTimeFormatter.ofPattern("MMMM d", locale).format(first)} – ${full.format(last)}"
        else -> "${DateTimeFormatter.ofPattern("MMMM d", locale).format(first)} – ${last.dayOfMonth}, ${last.year}"
    }
}

/** Weekday name, abbreviated or full. */
fun calWeekdayLabel(d: LocalDate, abbreviated: Boolean, locale: Locale): String =
    d.dayOfWeek.getDisplayName(if (abbreviated) TextStyle.SHORT else TextStyle.FULL, locale)

// ── Accessibility description ───────────────────

/** A spoken description of a row: title, time, location, org, response and source states and the
 *  badge text, joined with ", ". */
fun calAria(ev: CalendarEvent, day: LocalDate, orgLabel: String, badge: CalBadge, zone: ZoneId, locale: Locale): String {
    val parts = mutableListOf(calTitle(ev))
    parts += if (ev.allDay) "${calLongDay(day, locale)}, all day" else calLongSpan(eventStartMs(ev), eventEndMs(ev), zone, locale)
    if (ev.location.isNotEmpty()) parts += ev.location
    parts += orgLabel
    if (ev.busy == "tentative" || ev.myResponse == "tentative") parts += "tentative"
    else if (ev.myResponse == "notResponded") parts += "not responded"
    else if (ev.busy == "free") parts += "free"
    if (ev.myResponse == "declined") parts += "declined"
    if (ev.tenir) parts += "captured by Tenir, not on Outlook"
    if (ev.turma) {
        parts += if (ev.calOutlookStates() == null) "Turma event, not on Outlook" else "Turma event"
        when (ev.calOutlookMark()) {
            "failed" -> parts += "an Outlook copy failed"
            "pending" -> parts += "writing to Outlook"
        }
    }
    if (ev.recurring) parts += "repeats"
    calBadgeText(badge).takeIf { it.isNotEmpty() }?.let { parts += it }
    return parts.joinToString(", ")
}

/** The original start of a series occurrence, parsed from the timestamp after ':' in its id. */
fun calOriginalStart(ev: CalendarEvent): Long? {
    if (ev.tenir || ev.seriesId.isEmpty()) return null
    val colon = ev.id.indexOf(':')
    if (colon < 0) return null
    val stamp = ev.id.substring(colon + 1)
    // Parsed as an offset date-time first, then as an instant; null when neither parses.
    return runCatching { OffsetDateTime.parse(stamp).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(stamp).toEpochMilli() }.getOrNull()
}

/** The original start when the occurrence now starts a minute or more away from it. */
fun calMovedFrom(ev: CalendarEvent): Long? {
    val original = calOriginalStart(ev) ?: return null
    // Shifts under a minute do not count as a move.
    return if (abs(original - eventStartMs(ev)) >= 60_000L) original else null
}

/** One meeting as detail lines: its calendar event's time, flags and invitees, or why it has none. */
fun calMeetingLines(m: Meeting, zone: ZoneId, locale: Locale): List<Pair<String, String>> {
    val ev = m.calendarEvent
    if (ev != null) {
        val flags = mutableListOf<String>()
        val s0 = ev.startMs
        if (s0 != null) flags += calSpanLong(s0, ev.endMs ?: s0, zone, locale)
        if (ev.canceled) flags += "canceled"
        if (ev.moved) flags += "moved since"
        val lines = mutableListOf("On the calendar" to flags.joinToString(" · "))
        val who = ev.attendees.filter { it.isNotEmpty() }
        if (who.isNotEmpty()) lines += "Invited" to who.joinToString(", ")
        return lines
    }
    if (m.calendarEventMissing) return listOf("" to "Its calendar event is no longer on the calendar.")
    if (meetingImpromptu(m)) return listOf("Impromptu" to "Not on the calendar" + (if (m.calendarAmbiguous) " — more than one calendar event could be it" else "") + ".")
    return emptyList()
}

/** A meeting with no calendar event id and no calendar event. */
fun meetingImpromptu(m: Meeting): Boolean = m.calendarEventId.isEmpty() && m.calendarEvent == null

/** A time span with weekday and date on its start, and on its end when it ends on another day. */
fun calSpanLong(s: Long, e: Long, zone: ZoneId, locale: Locale): String {
    val f = DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", locale)
    val start = f.format(Instant.ofEpochMilli(s).atZone(zone))
    if (e <= s) return start
    val a = Instant.ofEpochMilli(s).atZone(zone)
    val b = Instant.ofEpochMilli(e).atZone(zone)
    // Across an offset change, the start and end both carry a zone name. The end gets its own date
    // only when it falls on another day.
    if (a.offset != b.offset) {
        val zf = DateTimeFormatter.ofPattern("z", locale)
        val endText = if (calDay(s, zone) == calDay(e, zone)) DateTimeFormatter.ofPattern("h:mm a z", locale).format(b)
            else DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a z", locale).format(b)
        return "$start ${zf.format(a)} – $endText"
    }
    return "$start – " + (if (calDay(s, zone) == calDay(e, zone)) calTime(e, zone, locale) else f.format(b))
}

/** The org an event belongs to: its match org, else its org, else its host's org (none for Tenir rows). */
fun calEventOrg(ev: CalendarEvent, hostOrg: (String) -> String): String =
    ev.matchOrg ?: ev.org.ifEmpty { if (ev.tenir) "" else hostOrg(ev.host) }

/** Up to 20 timed Outlook events of `site` on the day of `at`, closest start first, without the row keyed `skipKey`. */
fun calLinkCandidates(site: String, at: Long, skipKey: String, events: List<CalendarEvent>, zone: ZoneId, hostOrg: (String) -> String): List<CalendarEvent> {
    val day = calDay(at, zone)
    return events.filter {
        // Keeps only timed Outlook rows that have an id, fall on the same local day as `at` and
        // belong to the same org.
        !it.tenir && !it.turma && !it.canceled && calDrawable(it) && !calInBand(it) && it.key != skipKey &&
            calDay(eventStartMs(it), zone) == day && calEventOrg(it, hostOrg) == site && it.id.isNotEmpty()
    }.sortedBy { abs(eventStartMs(it) - at) }.take(20)
}

/** The panel for an event: the first capture's site (else its org), that site's meeting ids and its
 *  start (0 for Tenir rows); null without a site. */
fun calPanelSpec(ev: CalendarEvent, hostOrg: (String) -> String): CalPanelSpec? {
    val captures = calCapturesOf(ev)
    // The site is the first capture's, else the event's org. The ids are only those of captures on
    // that site.
    val site = captures.firstOrNull()?.site ?: calEventOrg(ev, hostOrg)
    if (site.isEmpty()) return null
    val ids = captures.filter { it.site == site }.map { it.meetingId }
    // Tenir rows get a start of 0.
    return CalPanelSpec(site, ids, if (ev.tenir) 0L else eventStartMs(ev))
}

/** An attendee's response in words. */
fun calAttendeeResponse(r: String): String = when (r) {
    "accepted" -> "Accepted"
    "organizer" -> "Organizer"
    "notResponded" -> "Not responded"
    "tentative" -> "Tentative"
    "none" -> "No response needed"
    "declined" -> "Declined"
    else -> ""
}

fun calMyResponse(r: String): String = when (r) {
    "accepted" -> "Accepted"
    "organizer" -> "You organized it"
    "notResponded" -> "Not responded yet"
    "tentative" -> "Tentative"
    "declined" -> "Declined"
    else -> ""
}

/** An https URL without whitespace, quotes, angle brackets, backticks or backslashes. */
private val SAFE_HTTPS = Regex("^https://[^\\s\"'<>`\\\\]+$", RegexOption.IGNORE_CASE)
/**
 * The whole string must match; anything else becomes empty.
 */
fun calSafeHttps(u: String): String = if (!SAFE_HTTPS.matches(u)) "" else u

/** Gathers the weeks covering `days`: their drawable events by key, holidays, one notice per host
 *  (a syncing one replacing an earlier one), hosts by name, and whether any week is loading,
 *  truncated or missing. */
fun calCollect(days: List<LocalDate>, zone: ZoneId, weekOf: (LocalDate) -> CalWeek?): CalRange {
    val byKey = LinkedHashMap<String, CalendarEvent>()
    val holidays = LinkedHashMap<String, Holiday>()
    val notices = LinkedHashMap<String, HostNotice>()
    val hosts = LinkedHashMap<String, CalendarHost>()
    var err = ""
    var complete = true
    var loading = false
    var truncated = false
    for (weekStart in calWeeksOf(days)) {
        val week = weekOf(weekStart)
        // Any loading week makes the whole range loading.
        if (week != null && week.loading) loading = true
        val weekErr = week?.err
        // The last week with an error supplies `err`.
        if (!weekErr.isNullOrEmpty()) err = weekErr
        val cal = week?.cal
        // A week not yet fetched, or one without an answer, leaves the range incomplete.
        if (week == null || cal == null) { complete = false; continue }
        if (cal.truncated) truncated = true
        // A key seen in two weeks keeps the later week's row.
        for (ev in cal.events) if (calDrawable(ev)) byKey[ev.key] = ev
        val fromMs = calDayStartMs(weekStart, zone)
        for (n in calHostNotices(cal, fromMs, calDayStartMs(weekStart.plusDays(7), zone))) {
            // A host's first notice stays unless a later week reports that host as syncing.
            if (notices.containsKey(n.host) && !n.syncing) continue
            notices[n.host] = n
        }
        for (h in cal.hosts) if (h.host.isNotEmpty()) hosts[h.host] = h
        // Keyed by date and id with a NUL between them, so one id on two dates is kept twice.
        for (hol in week.hol ?: emptyList()) if (hol.date.isNotEmpty()) holidays["${hol.date}\u0000${hol.id}"] = hol
    }
    // Every collected row is drawable, so both sort keys are set.
    val events = byKey.values.sortedWith(compareBy<CalendarEvent> { it.startMs }.thenBy { it.endMs })
    return CalRange(events, holidays.values.toList(), notices.values.toList(), loading, err, truncated, complete, hosts)
}
