package work.turma.app.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import work.turma.app.model.DailyBrief
import work.turma.app.model.DailyBriefSchedule

private val TIME_RE = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")

/** The next scheduled occurrence (epoch millis, UTC/instant) that is both on an
 *  enabled weekday and still in the future relative to [now], or null if there
 *  isn't one (no or disabled schedule, no valid weekdays, ill-formed time, or an
 *  unknown [DailyBriefSchedule.timeZone]). Walks a 9-day window starting
 *  "yesterday" (index -1 covers a still-today candidate that's just passed).
 *  Pure (driven by [now] and the schedule, no system-clock reads). A
 *  nonexistent local time on a DST spring-forward day "shifts forward"
 *  (via [ZonedDateTime.of]) rather than throwing. */
fun nextBriefMeeting(s: DailyBriefSchedule?, now: Long): Long? {
    if (s == null || !s.enabled) return null
    // Hours must be two digits: "09:30" matches, "9:30" or "24:00" gives null.
    val m = TIME_RE.matchEntire(s.time) ?: return null
    // An unknown zone id throws, which becomes null here.
    val zone = runCatching { ZoneId.of(s.timeZone) }.getOrNull() ?: return null
    // Out-of-range weekdays are dropped and duplicates collapse.
    val wds = s.weekdays.filter { it in 0..6 }.toSet()
    if (wds.isEmpty()) return null
    val time = LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Offsets run -1..7, so a weekly slot whose time today has passed still finds next week's same
    // weekday.
    for (off in -1L until 8L) {
        val d = today.plusDays(off)
        // LocalDate.getDayOfWeek(): MONDAY=1..SUNDAY=7 → normalize to the
        // 0=Sunday..6=Saturday convention of the weekdays set
        val js = d.dayOfWeek.value % 7
        if (js !in wds) continue
        val at = ZonedDateTime.of(d, time, zone).toInstant().toEpochMilli()
        // Strictly after now: a meeting at exactly now is skipped.
        if (at > now) return at
    }
    return null
}

/** Humanize a brief time ([at], epoch millis) into "date, h:mm time", relative
 *  to [now]: "Today 6:00 PM" / "Tomorrow 6:00 PM" / "Yesterday 9:00 AM" inside
 *  ±1 day, otherwise e.g. "Sat 6 Jun, 6:00 PM". Formatting is anchored to
 *  [zone] and [locale] (explicit, not the ambient JVM default) so the
 *  relative-day comparison and the rendered text are deterministic for a given
 *  input. Other dates render with no year suffix. Pure. */
fun briefWhenLabel(at: Long, now: Long, zone: ZoneId, locale: Locale): String {
    val t = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(t)
    // Days are compared in zone, so the same instant can be "Today" in one zone and "Tomorrow" in
    // another.
    return when (val d = t.toLocalDate()) {
        today -> "Today $time"
        today.plusDays(1) -> "Tomorrow $time"
        today.minusDays(1) -> "Yesterday $time"
        else -> "${DateTimeFormatter.ofPattern("EEE d MMM", locale).format(t)}, $time"
    }
}

/** From a most-recent-first brief list, pick the page's display state: the
 *  latest "ok" brief, a running or failed brief at the top, and the earlier
 *  briefs that are none of these. Pure. */
fun briefPage(list: List<DailyBrief>): BriefPage {
    val top = list.firstOrNull()
    // Only the top entry counts as running or failed; an older one stays in prior.
    val running = top?.takeIf { it.status == "running" }
    val failed = top?.takeIf { it.status == "failed" }
    // May sit below a running or failed top, or be null when no brief is ok.
    val latest = list.firstOrNull { it.status == "ok" }
    // Compared by identity, so an equal but distinct brief is not dropped.
    val prior = list.filter { it !== latest && it !== running && it !== failed }
    return BriefPage(latest, running, failed, prior)
}

/** Ordered, non-blank narrative sections as (heading, markdown). A blank
 *  section is simply absent — never a hole in the page. */
fun briefSections(b: DailyBrief): List<Pair<String, String>> =
    listOf("Since yesterday" to b.day, "This week" to b.week, "Up next" to b.next)
        .filter { it.second.isNotBlank() }

/**
 * Stops only at a mark followed by a space or end: "Shipped v1.2. Then more." gives "Shipped
 * v1.2."
 */
private val FIRST_SENTENCE = Regex("^.*?[.!?](?= |$)")

/** The lead line shown for a brief: a failed one shows why it wasn't written;
 *  a running one says so; otherwise its [DailyBrief.headline], or failing that
 *  the first "Since yesterday" sentence. Never blank. */
fun briefHeadline(b: DailyBrief): String = when {
    // A blank error still yields a reason.
    b.status == "failed" -> "Not written: ${b.error.ifBlank { "the brief could not be written" }}"
    b.status == "running" -> "Being written…"
    else -> b.headline.ifBlank { FIRST_SENTENCE.find(b.day)?.value ?: b.day }.ifBlank { "No summary." }
}

/** When a brief is from: a manual one keys to when it was started
 *  ([DailyBrief.startedAt]); others key to their meeting
 *  ([DailyBrief.meetingAt]), falling back to [DailyBrief.startedAt]. Epoch
 *  millis. */
fun briefAt(b: DailyBrief): Long =
    if (b.trigger == "manual" && b.startedAt > 0) b.startedAt
    else b.meetingAt.takeIf { it > 0 } ?: b.startedAt
