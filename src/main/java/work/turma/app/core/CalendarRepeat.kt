/*
 * Converts recurrence rules between the backend's JSON, an editable form and plain-English text.
 * calRuleOf reads stored JSON into a CalRule, and calRepeatOf turns that into a RepeatForm. The
 * form is then changed through calRepeatPick and calRepeatToggleDay, checked with calRepeatError,
 * and turned back by calRuleOfRepeat and calRuleJson. The weekday code, short-name and long-name
 * lists share one index order starting at Sunday, and the frequency names in FREQ are the only
 * ones accepted anywhere.
 */
package work.turma.app.core

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// ── Recurrence. A rule is the backend's `recurrence` JSON. ────────────────────────

const val CAL_REPEAT_COUNT_MAX = 999
const val CAL_REPEAT_INTERVAL_MAX = 99
/**
 * Index 0 is Sunday, so calDayCode maps java.time's Monday=1 … Sunday=7 here with value % 7, and
 * DAY_SHORT and DAY_LONG must keep this order.
 */
val CAL_DAYS: List<String> = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
internal val DAY_SHORT: List<String> = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
private val DAY_LONG: List<String> = listOf("Sunday", "Monday", "Tuesday", "Wednesday",
    "Thursday", "Friday", "Saturday")
private val WEEKDAYS = listOf("MO", "TU", "WE", "TH", "FR")
private val NTH = mapOf(1 to "first", 2 to "second", 3 to "third", 4 to "fourth", -1 to "last")
private val MONTHS: List<String> = listOf("January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December")
val CAL_REPEAT_UNITS: List<String> = listOf("day", "week", "month", "year")
private val FREQ = mapOf("day" to "daily", "week" to "weekly", "month" to "monthly", "year" to "yearly")
/**
 * Throws if freq is not a FREQ value, so callers check the freq against FREQ.values before calling
 * it.
 */
private fun unitOfFreq(freq: String): String = FREQ.entries.first { it.value == freq }.key

/** The RFC 5545 weekday code (SU … SA) of a date. */
fun calDayCode(d: LocalDate): String = CAL_DAYS[d.dayOfWeek.value % 7]
/**
 * An unknown code gives indexOf -1, and the code itself is returned unchanged.
 */
fun calDayShort(code: String): String = CAL_DAYS.indexOf(code)
    .let { if (it in DAY_SHORT.indices) DAY_SHORT[it] else code }
fun calDayLong(code: String): String = CAL_DAYS.indexOf(code)
    .let { if (it in DAY_LONG.indices) DAY_LONG[it] else code }

/** Which Nth weekday of the month a date falls on ("3rd Thursday"); 5th+ counts as last. */
fun calAnchorNth(d: LocalDate): CalNth {
    // Days 1–7 give 1, 8–14 give 2, and so on; for example the 17th gives 23 / 7 = 3, while the
    // 29th–31st give 5, which is stored as -1 (last).
    val nth = (d.dayOfMonth + 6) / 7
    return CalNth(if (nth > 4) -1 else nth, calDayCode(d))
}

/** Reads a stored rule defensively (it arrives as raw JSON). Unusable → null. */
fun calRuleOf(json: JsonElement?): CalRule? {
    val o = json as? JsonObject ?: return null
    // Only "daily", "weekly", "monthly" or "yearly" are accepted; any other freq drops the whole
    // rule.
    val freq = o.stringField("freq")?.takeIf { it in FREQ.values } ?: return null
    // A missing interval becomes 1. Unknown or non-string day codes are dropped, and a byDay list
    // left empty becomes null.
    return CalRule(
        freq = freq,
        interval = o.intField("interval") ?: 1,
        byDay = (o["byDay"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?.filter { it in CAL_DAYS }
            ?.takeIf { it.isNotEmpty() },
        byMonthDay = o.intField("byMonthDay"),
        byWeekday = (o["byWeekday"] as? JsonObject)?.let { w ->
            val n = (w["n"] as? JsonPrimitive)?.intOrNull
            val day = (w["day"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // n is not range-checked here; nthText shows any n outside NTH as "first".
            if (n != null && day != null && day in CAL_DAYS) CalNth(n, day) else null
        },
        until = o.stringField("until"),
        count = o.intField("count"),
    )
}

/**
 * A number or JSON null under the key gives null, not its text.
 */
private fun JsonObject.stringField(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Quoted numbers such as "3" are rejected, so only bare JSON numbers count.
 */
private fun JsonObject.intField(key: String): Int? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

/** The rule as the backend stores it — null → JSON null ("make it not recur"). */
fun calRuleJson(r: CalRule?): JsonElement {
    if (r == null) return JsonNull
    // Null optional fields are left out of the object rather than written as JSON null.
    return buildJsonObject {
        put("freq", r.freq)
        put("interval", r.interval)
        r.byDay?.let { days -> put("byDay", JsonArray(days.map { JsonPrimitive(it) })) }
        r.byMonthDay?.let { put("byMonthDay", it) }
        r.byWeekday?.let { nth ->
            put("byWeekday", buildJsonObject {
                put("n", nth.n)
                put("day", nth.day)
            })
        }
        r.until?.let { put("until", it) }
        r.count?.let { put("count", it) }
    }
}

// ── Form model ─────────────────────────────────────────────────────────────────

private fun Collection<String>.weekOrder(): List<String> = CAL_DAYS.filter(this::contains)
/**
 * Order-insensitive: ["FR","MO"] matches ["MO","FR"].
 */
private fun List<String>.sameDays(other: List<String>): Boolean =
    size == other.size && all(other::contains)

/** The editable reading of a stored rule. */
fun calRepeatOf(rule: CalRule?): RepeatForm {
    // A missing rule or an unknown freq reads as the default form.
    if (rule == null || rule.freq !in FREQ.values) return RepeatForm()
    val days = rule.byDay.orEmpty().weekOrder()
    val anchor = rule.byWeekday
    val monthDay = rule.byMonthDay
    val unit = unitOfFreq(rule.freq)
    val every = rule.interval == 1
    // Any interval other than 1 makes the form custom. A daily rule with some but not all weekdays
    // in byDay is also custom, and so is a yearly rule with an anchor or month day; for example
    // weekly with interval 2 gives "custom".
    val kind =
        if (every && unit == "day" && days.sameDays(WEEKDAYS)) "weekday"
        else if (every && unit == "day" && days.isEmpty()) "daily"
        else if (every && unit == "week") "weekly"
        else if (every && unit == "month") "monthly"
        else if (every && unit == "year" && anchor == null && monthDay == null) "yearly"
        else "custom"
    // An unparsable until is ignored, so the end falls to count or never.
    val until = rule.until?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // A missing count still shows "10" in the form, so switching to count-ending has a starting
    // value.
    return RepeatForm(
        kind = kind,
        interval = rule.interval.toString(),
        unit = unit,
        days = if (kind == "weekday") emptyList() else days,
        monthMode = if (anchor != null) "weekday" else "day",
        monthDay = if (anchor == null) monthDay else null,
        nth = anchor,
        end = when {
            // until takes priority when a rule has both until and count.
            until != null -> "until"; rule.count != null -> "count"; else -> "never" },
        until = until,
        count = rule.count?.toString() ?: "10",
    )
}

/**
 * A custom form with an unknown unit falls back to week; "none" or an unrecognised kind gives
 * null.
 */
private fun unitOf(r: RepeatForm): String? = when (r.kind) {
    "custom" -> r.unit.takeIf { it in CAL_REPEAT_UNITS } ?: "week"
    else -> mapOf("weekday" to "day", "daily" to "day", "weekly" to "week",
        "monthly" to "month", "yearly" to "year")[r.kind]
}

/** The rule this form describes (null = does not repeat). */
fun calRuleOfRepeat(r: RepeatForm, start: LocalDate): CalRule? {
    if (r.kind == "none") return null
    val unit = unitOf(r) ?: return null
    val custom = r.kind == "custom"
    val days = r.days.weekOrder()
    // Weekday always stores MO–FR. Weekly, or custom daily, stores 1–6 chosen days. A week with
    // all 7 days keeps them, while a day unit with all 7 stores nothing because it already covers
    // every day.
    val byDay = when {
        r.kind == "weekday" -> WEEKDAYS
        (unit == "week" || (custom && unit == "day")) && days.isNotEmpty() && days.size < 7 -> days
        unit == "week" && days.size == 7 -> days
        else -> null
    }
    val monthLevel = unit == "month" || (custom && unit == "year")
    // Without an explicit Nth weekday, the start date's own (for example "3rd Thursday") is used.
    val nth = if (monthLevel && r.monthMode == "weekday") r.nth ?: calAnchorNth(start) else null
    // A month day equal to the start's day is left out, since readers such as calRepeatSummary
    // fall back to the start's day.
    val md = if (monthLevel && r.monthMode != "weekday" && r.monthDay != null &&
        r.monthDay != start.dayOfMonth) r.monthDay else null
    return CalRule(
        freq = FREQ.getValue(unit),
        interval = if (custom) r.interval.trim().toIntOrNull() ?: 1 else 1,
        byDay = byDay,
        byMonthDay = md,
        byWeekday = nth,
        until = if (r.end == "until") r.until?.toString() else null,
        count = if (r.end == "count") r.count.trim().toIntOrNull() else null,
    )
}

/** The validation message for the form, else "". */
fun calRepeatError(r: RepeatForm, start: LocalDate, from: LocalDate = start): String {
    if (r.kind == "none") return ""
    val interval = r.interval.trim().toIntOrNull()
    // Only custom forms show an interval, so other kinds skip this check.
    if (r.kind == "custom" && (interval == null || interval < 1 || interval > CAL_REPEAT_INTERVAL_MAX))
        return "Repeat every 1 to $CAL_REPEAT_INTERVAL_MAX."
    if (r.end == "until") {
        val until = r.until ?: return "Pick the date it repeats until."
        // from defaults to start, so until may equal the start day.
        if (until.isBefore(from)) return "It must repeat until a day on or after its start."
    }
    val count = r.count.trim().toIntOrNull()
    // count is only range-checked when the form ends by count.
    if (r.end == "count" && (count == null || count < 1 || count > CAL_REPEAT_COUNT_MAX))
        return "End after 1 to $CAL_REPEAT_COUNT_MAX occurrences."
    return ""
}

// ── Readable summaries ─────────────────────────────────────────────────────────

private fun nthText(w: CalNth): String =
    "the ${NTH[w.n] ?: "first"} ${calDayLong(w.day)}"

/**
 * Days are sorted into week order before being shortened, so ["FR","MO"] reads "Mon, Fri".
 */
private fun list(days: List<String>): String =
    days.weekOrder().joinToString(", ", transform = ::calDayShort)

/** The full plain-English rule, for the event/occurrence line. */
fun calRepeatSummary(rule: CalRule?, start: LocalDate): String {
    if (rule == null || rule.freq !in FREQ.values) return "Does not repeat"
    // An interval of zero or below reads as 1.
    val n = if (rule.interval > 1) rule.interval else 1
    val days = rule.byDay.orEmpty()
    val anchor = rule.byWeekday
    // A missing month day falls back to the start's day, matching how calRuleOfRepeat leaves it
    // out.
    val md = rule.byMonthDay ?: start.dayOfMonth
    val mon = MONTHS[start.monthValue - 1]
    fun every(unit: String) = if (n == 1) "Every $unit" else "Every $n ${unit}s"
    // The else branch covers yearly. With no anchor and the start on 4 March, it gives "Every year
    // on 4 March".
    var text = when (rule.freq) {
        "daily" -> if (n == 1 && days.sameDays(WEEKDAYS)) "Every weekday"
        else every("day") + if (days.isNotEmpty()) " on ${list(days)}" else ""
        "weekly" -> every("week") + " on ${list(days.ifEmpty { listOf(calDayCode(start)) })}"
        "monthly" -> every("month") + " on " +
            (if (anchor != null) nthText(anchor) else "day $md")
        else -> every("year") + " on " + (if (anchor != null) "${nthText(anchor)} of " else "$md ") + mon
    }
    val until = rule.until?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // until is shown as day and short month, with the year added only when it differs from the
    // start's year.
    text += when {
        until != null -> " until ${until.dayOfMonth} ${MONTHS[until.monthValue - 1].take(3)}" +
            if (until.year != start.year) " ${until.year}" else ""
        // A count of 1 reads ", 1 time" and others ", N times".
        rule.count != null -> ", ${rule.count} time${if (rule.count == 1) "" else "s"}"
        else -> ""
    }
    return text
}

/** The quick-pick menu, labels derived from the start day. */
fun calRepeatPresets(start: LocalDate, r: RepeatForm? = null): List<Pair<String, String>> {
    // The weekly label uses the form's chosen days when the form is already weekly, and otherwise
    // the start's weekday.
    val custom = if (r != null && r.kind == "weekly" && r.days.isNotEmpty())
        "Weekly on ${list(r.days)}" else "Weekly on ${calDayLong(calDayCode(start))}"
    return listOf(
        "none" to "Does not repeat",
        "weekday" to "Every weekday (Mon\u2013Fri)",
        "daily" to "Daily",
        "weekly" to custom,
        "monthly" to "Monthly on day ${start.dayOfMonth}",
        "monthlyNth" to "Monthly on ${nthText(calAnchorNth(start))}",
        "yearly" to "Yearly on ${start.dayOfMonth} ${MONTHS[start.monthValue - 1]}",
        "custom" to "Custom\u2026",
    )
}

/** The quick-pick a form maps to (the Nth-weekday monthly reads as its own choice). */
fun calRepeatPresetOf(r: RepeatForm): String =
    if (r.kind == "monthly" && r.monthMode == "weekday") "monthlyNth" else r.kind

/** Applies a quick-pick; every preset but custom also clears the month day and Nth weekday. */
fun calRepeatPick(r: RepeatForm, preset: String): RepeatForm {
    // Custom copies from r rather than form, so it keeps the month day, the Nth weekday and the
    // days, turning weekday into explicit MO–FR. Other presets keep days only when the preset is
    // weekly.
    val form = r.copy(monthDay = null, nth = null)
    return when (preset) {
        "custom" -> r.copy(kind = "custom", unit = unitOf(r)?.takeIf { r.kind != "none" } ?: r.unit,
            days = if (r.kind == "weekday") WEEKDAYS else r.days)
        "monthly" -> form.copy(kind = "monthly", monthMode = "day")
        "monthlyNth" -> form.copy(kind = "monthly", monthMode = "weekday")
        else -> form.copy(kind = preset, days = if (preset == "weekly") r.days else emptyList())
    }
}

/** The weekday row: the explicit days, or the start's day when the form repeats by week. */
fun calRepeatDaysShown(r: RepeatForm, start: LocalDate): List<String> {
    val weekly = r.kind == "weekly" || (r.kind == "custom" && r.unit == "week")
    // An empty day list on a weekly form shows the start's weekday, matching the rule built when
    // no days are stored.
    return r.days.ifEmpty { if (weekly) listOf(calDayCode(start)) else emptyList() }
}

/** Toggles one weekday on the row; the resulting days are kept in week order. */
fun calRepeatToggleDay(r: RepeatForm, start: LocalDate, code: String, on: Boolean): RepeatForm {
    // Toggling starts from the shown row, so on a weekly form starting on a Thursday with no
    // stored days, turning MO on gives [MO, TH].
    val set = calRepeatDaysShown(r, start).toMutableSet()
    if (on) set.add(code) else set.remove(code)
    return r.copy(days = set.weekOrder())
}
