package work.turma.app.core

import work.turma.app.model.CalendarEvent
import work.turma.app.model.DailyBrief
import work.turma.app.model.Meeting

/** One card in the triage list. */
data class TriageEntry(
    val key: String,
    val siteKey: String,
    val at: Long,
    val meetings: List<Meeting> = emptyList(),
    val briefs: List<DailyBrief> = emptyList(),
    val daily: Boolean = false,
    val upcoming: Boolean = false,
    val current: Boolean = false,
    val event: CalendarEvent? = null,
    val cal: Boolean = false,
) {
    /**
     * Recomputed on each read rather than stored, and zero for an entry with no meetings.
     */
    val pending: Int get() = meetings.sumOf { meetingPendingCount(it) }
    // Archived = every item in it is archived. Empty entries can't be archived.
    val archived: Boolean get() = meetings.isNotEmpty() && meetings.all { it.archivedAt > 0 }
    /**
     * True if any meeting is exactly "queued" or "running" (case-sensitive), and false for an
     * entry with no meetings.
     */
    val inflight: Boolean get() = meetings.any { it.status == "queued" || it.status == "running" }
    // Prefer the first brief with status "ok", otherwise the first one at all.
    val brief: DailyBrief? get() = briefs.firstOrNull { it.status == "ok" } ?: briefs.firstOrNull()
}
