package work.turma.app.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

import work.turma.app.model.CreateProject
import work.turma.app.model.CreateType
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem
import work.turma.app.model.MeetingTranscriptSegment

/** The meetings tab — the pure UI logic behind Tenir's read of a meeting's captions. No Android,
 *  no Compose: card states, the lifecycle and provenance copy, reviewable/pending counts, and
 *  the org-scoped empty text — all unit-testable here.
 *
 *  One regex gates a recording URL before it can turn into a launchable link. */

/** `0:07` under an hour, `1:02:07` over one — ms floored to whole seconds, negatives clamped to
 *  zero. */
fun meetingClock(ms: Long): String {
    // Division truncates toward zero, so -500 ms already gives 0 and -1500 ms gives -1, which is
    // clamped to 0. For example, 3727000 ms gives 1:02:07.
    val s = max(0L, ms / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** An http(s) URL, case-insensitive, anchored both ends by `matches`, with no whitespace, quotes,
 *  `<>`, backtick or backslash anywhere in it. */
private val SAFE_URL = Regex("^https?://[^\\s\"'<>`\\\\]+\$", RegexOption.IGNORE_CASE)

/** Only a URL that passes [SAFE_URL] ever becomes a recording link. "" is the refusal. */
fun safeMeetingUrl(u: String): String = if (SAFE_URL.matches(u)) u else ""

/** The recording at the proposed moment: `#t=` in whole seconds, appended only when the
 *  recording itself is safe — so a hostile `tenirUrl` yields no link rather than a half-link. */
fun meetingMomentUrl(tenirUrl: String, atMs: Long): String {
    val base = safeMeetingUrl(tenirUrl)
    // A fragment already on the recording URL is cut off first, so the link never carries two `#`
    // parts. A negative moment yields no link at all. For example, 67500 ms appends `#t=67`.
    return if (base.isEmpty() || atMs < 0) "" else "${base.substringBefore('#')}#t=${atMs / 1000}"
}

/** Adjacent same-speaker captions fold into one turn so the transcript reads as dialogue rather
 *  than word salad. Blank captions are skipped. */
fun meetingTranscriptTurns(segments: List<MeetingTranscriptSegment>): List<TranscriptTurn> {
    val out = mutableListOf<TranscriptTurn>()
    for (s in segments) {
        if (s.text.isBlank()) continue
        val last = out.lastOrNull()
        if (last != null && last.speaker == s.speaker) {
            // Blank captions were skipped above, so one speaker's captions still merge across a
            // blank caption between them. The turn keeps the first caption's startMs.
            out[out.lastIndex] = last.copy(text = "${last.text} ${s.text}")
        } else {
            out += TranscriptTurn(speaker = s.speaker, startMs = s.startMs, text = s.text)
        }
    }
    return out
}

/** `m:ss` under an hour, `h:mm:ss` over one, negatives clamped to zero. */
fun transcriptClock(ms: Long): String {
    val s = max(0L, ms / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = (s % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$sec" else "$m:$sec"
}

/** The proposal's kind, as the card titles it: "followup" reads as "follow-up", anything else
 *  reads as itself — a future kind needs no code change to be shown. */
fun meetingKindLabel(kind: String): String = if (kind == "followup") "follow-up" else kind

/** The failure that may have **left a ticket behind** ([MeetingReview.maybeCreated]): the one
 *  review state that bars a re-create. */
fun meetingMaybeCreated(it: MeetingItem): Boolean = it.review?.maybeCreated == true

/** A proposal is reviewable while its review is absent, failed **without**
 *  [MeetingReview.maybeCreated], or rejected (a rejection is reversible). */
fun meetingReviewable(it: MeetingItem): Boolean = !meetingMaybeCreated(it) && (it.review == null || it.review?.state == "failed" || it.review?.state == "rejected")

/** The project the filing form opens on: the remembered [saved] key while it is still one of
 *  [projects], the **only** project when there is just one (ambiguity is never guessed), ""
 *  otherwise. */
fun meetingProject(saved: String?, projects: List<CreateProject>): String = when {
    // A remembered key that is no longer among the projects is ignored rather than preselected.
    saved != null && projects.any { it.key == saved } -> saved
    projects.size == 1 -> projects[0].key
    else -> ""
}

/** The opening type: a bug proposal first tries a type named like "bug"; then a type named
 *  exactly "task", then one whose name contains "task", "story" or "issue", else the project's
 *  first. "" only when the project has no types. Type **names** are user-configurable, so this is
 *  a preference order, never a correctness claim. */
fun meetingDefaultType(kind: String, types: List<CreateType>): String {
    if (types.isEmpty()) return ""
    // This is a substring match, so a type whose name merely contains the word qualifies. The
    // first match in list order wins.
    fun named(re: Regex) = types.firstOrNull { re.containsMatchIn(it.name) }
    // The "bug" preference is tried only for bug proposals. Every other kind starts at the exact
    // "task" match.
    val pick = (if (kind == "bug") named(Regex("bug", RegexOption.IGNORE_CASE)) else null)
        ?: named(Regex("^task\$", RegexOption.IGNORE_CASE))
        ?: named(Regex("task|story|issue", RegexOption.IGNORE_CASE))
        ?: types[0]
    return pick.id
}

/** The ticket body a proposal files with: the proposal's own description. */
fun meetingTicketDescription(m: Meeting, it: MeetingItem): String = it.description

/** The draft body shown for a proposal: a decision's own description, otherwise the ticket body
 *  from [meetingTicketDescription]. */
fun meetingDraftDescription(m: Meeting, it: MeetingItem): String =
    if (it.kind == "decision") it.description else meetingTicketDescription(m, it)

/** The review-outcome lines under a proposal card: what happened to it. */
fun meetingReviewLines(it: MeetingItem): List<ReviewLine> {
    // A proposal with no review shows no outcome lines.
    val r = it.review ?: return emptyList()
    return when (r.state) {
        // A save that failed after its ticket may have landed must never imply "retry is safe".
        "failed" -> listOf(
            if (r.maybeCreated) ReviewLine("Maybe created — ${r.error.ifEmpty { "check the board" }}", ReviewTone.BAD)
            else ReviewLine("Not created — ${r.error.ifEmpty { "the create failed" }}", ReviewTone.BAD),
        )
        // A decision's review outcome: it was appended to the log.
        "logged" -> listOf(ReviewLine("✓ Added to the decisions log", ReviewTone.GOOD))
        "rejected" -> listOf(ReviewLine("Rejected", ReviewTone.NEUTRAL))
        "created" -> {
            val lines = mutableListOf(ReviewLine("✓ Created ${r.key}", ReviewTone.GOOD, r.key))
            // The session line is shown only when the review asked for a start. Only a failed
            // session is toned BAD.
            if (r.start) {
                val session = when {
                    r.session == "queued" -> "session starting"
                    r.session == "failed" -> "no session — ${r.sessionError.ifEmpty { "it could not start" }}"
                    else -> "session starts once the board lists it with a repo"
                }
                lines += ReviewLine("· $session", if (r.session == "failed") ReviewTone.BAD else ReviewTone.NEUTRAL)
            }
            lines
        }
        "creating" -> listOf(ReviewLine("Creating the ticket…", ReviewTone.NEUTRAL))
        else -> emptyList()
    }
}

/** The recording's date line — platform · date · duration · participants, every part guarded so
 *  a missing part is simply left out. Zone and locale default to the system's. */
fun meetingMetaLine(m: Meeting, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String {
    val parts = mutableListOf<String>()
    if (m.platform.isNotEmpty()) parts += m.platform
    if (m.startedAt > 0) parts += DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", locale)
        .format(Instant.ofEpochMilli(m.startedAt).atZone(zone))
    // The duration is rounded to the nearest minute with a floor of 1. For example, 20 s shows "1
    // min" and 90 s shows "2 min". A start of 0 counts as unknown, and so does an end at or before
    // the start.
    if (m.startedAt > 0 && m.endedAt > m.startedAt) parts += "${max(1L, Math.round((m.endedAt - m.startedAt) / 60000.0))} min"
    val n = m.participants.size
    if (n > 0) parts += "$n participant${if (n == 1) "" else "s"}"
    return parts.joinToString(" · ")
}

/** The card headline: calendar subject first — but only when shareable, because a private
 *  event's title is exactly what the privacy label hides. Then Tenir's inference from the
 *  captions, then the stored title, then "Untitled meeting". */
fun meetingTitle(m: Meeting): String {
    val cal = m.calendarEvent
    // A private event's subject is never used, even when it is non-empty.
    val eventSubject = if (cal != null && !cal.private) cal.subject.jsTrim() else ""
    if (eventSubject.isNotEmpty()) return eventSubject
    val inferred = m.inferredTitle
    val stored = m.title
    // A blank inference falls back to the stored title, and a blank stored title falls back to
    // "Untitled meeting".
    val raw = if (inferred.isBlank()) stored else inferred
    return if (raw.isBlank()) "Untitled meeting" else raw
}

/** The recap's paragraphs: Tenir's meeting summary split on blank-line runs — empty when the
 *  recap did not complete. One paragraph renders as one paragraph, never as a phantom list. */
fun meetingSummaryParagraphs(m: Meeting): List<String> {
    if (m.status != "ok") return emptyList()
    // Trimming first keeps leading or trailing newline runs from producing empty paragraphs.
    // Splitting needs two or more consecutive '\n', so a single line break stays inside a
    // paragraph.
    return m.summary.trim().split(Regex("\n{2,}"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

/** A status line for the nothing-to-show states, as (text, danger) — null when there is
 *  something to show. */
fun meetingStatusLine(m: Meeting): Pair<String, Boolean>? = when {
    m.status == "queued" -> "Waiting for a host of this org to read the captions…" to false
    m.status == "running" -> "Reading the captions${if (m.host.isNotEmpty()) " on ${m.host.bareKey()}" else ""}…" to false
    m.status == "failed" -> "Could not propose work items — ${m.error.ifEmpty { "the run failed" }}" to true
    // This is checked after the status cases, so a queued, running or failed meeting with no items
    // still shows its own line.
    m.items.isEmpty() -> "Nothing to propose from this meeting." to false
    else -> null
}

/** True when a finished meeting holds a proposal that can still be filed (not a decision, still
 *  reviewable) — only then does the tab need a project picker. */
fun meetingsNeedProject(list: List<Meeting>): Boolean =
    list.any { m -> m.status == "ok" && m.items.any { it.kind != "decision" && meetingReviewable(it) } }

/** The empty state's copy depends on WHY nothing shows: meetings outside the picked orgs point
 *  at the fix (All orgs); genuinely no meetings says so. */
fun meetingsEmptyText(map: Map<String, List<Meeting>>): String =
    if (map.values.any { it.isNotEmpty() }) "No meetings for the orgs picked in the header — pick All orgs to see the others."
    else "No meetings yet — when Tenir sends one, its proposed work items show up here."

/** Undecided proposals behind the header dot — same scope math as the body. */
fun meetingsPending(map: Map<String, List<Meeting>>, scoped: Set<String>): Int {
    var n = 0
    // The orgs come back sorted, and an empty scope includes every org.
    for (org in meetingOrgs(map, scoped)) {
        // Only finished meetings count, which matches the "ok" filter in meetingsNeedProject.
        for (m in map[org].orEmpty().filter { it.status == "ok" }) {
            // A proposal that may already have been created is counted too, because it still needs
            // someone to look at it even though it cannot be re-filed.
            for (it in m.items) if (meetingReviewable(it) || meetingMaybeCreated(it)) {
                // meetingReviewable lets rejected proposals through, so they are dropped here to
                // keep them out of the header count.
                if (it.review?.state != "rejected") n++
            }
        }
    }
    return n
}

/** The orgs to show: scoped (an empty [scoped] passes everything) and non-empty, alphabetical
 *  so the list is stable poll to poll. */
fun meetingOrgs(map: Map<String, List<Meeting>>, scoped: Set<String>): List<String> =
    map.filterValues { it.isNotEmpty() }.keys
        .filter { scoped.isEmpty() || scoped.contains(it) }
        .sorted()
