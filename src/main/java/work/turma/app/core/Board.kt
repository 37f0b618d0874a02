package work.turma.app.core

import work.turma.app.model.AgentInfo
import work.turma.app.model.EpicRun
import work.turma.app.model.JiraTicket
import work.turma.app.model.ModelPolicy
import work.turma.app.model.QueuedTicket
import work.turma.app.model.SessionInfo

// The board's rules: a Jira site's tickets in the columns of their status category, the filters and
// sorts of a [BoardView], what a ticket's start button shows, the session started for a ticket, and
// an epic run's children by wave.

/** The status categories of a Jira site, as the board's columns, in order: key and title. */
val BOARD_COLUMNS = listOf("new" to "To do", "indeterminate" to "In progress", "done" to "Done")

/** The board's sorts. "updated" keeps the hub's order, which lists the last updated ticket first. */
val BOARD_SORTS = listOf(
    BoardSort("updated", "Updated", "newest first", "oldest first"),
    BoardSort("key", "Key", "lowest first", "highest first"),
    BoardSort("summary", "Summary", "A to Z", "Z to A"),
)

/** The fields the board filters on, with their titles. */
private val BOARD_FILTER_FIELDS = listOf("status" to "Status", "project" to "Project")

/** The key the hub files a ticket's pins under: its site and its key. */
fun ticketRef(siteKey: String, key: String): String = "$siteKey/$key"

private fun fieldOf(t: JiraTicket, field: String): String = when (field) {
    "status" -> t.status
    "project" -> t.key.substringBefore('-')
    else -> ""
}

/** The tickets [view] lets through, in its order: the query matches key or summary, each filter group
 *  with a selection keeps the tickets of one of its values, and done ones go when hidden. */
fun boardTickets(tickets: List<JiraTicket>, view: BoardView): List<JiraTicket> {
    val q = view.q.trim()
    val shown = tickets.filter { t ->
        (!view.hideDone || t.statusCategory != "done") &&
            (q.isEmpty() || t.key.contains(q, ignoreCase = true) || t.summary.contains(q, ignoreCase = true)) &&
            view.f.all { (field, values) -> values.isEmpty() || fieldOf(t, field) in values }
    }
    val sorted = when (view.sort) {
        "key" -> shown.sortedWith(compareBy({ it.key.substringBefore('-') }, { it.key.substringAfter('-').toIntOrNull() ?: 0 }))
        "summary" -> shown.sortedBy { it.summary.lowercase() }
        else -> shown
    }
    return if (view.rev) sorted.reversed() else sorted
}

/** The filter groups over [tickets]: each value of a field, counted among the tickets that the rest of
 *  [view] (its other groups, the query, hide-done) lets through; a selected value stays listed at 0. */
fun boardFilters(tickets: List<JiraTicket>, view: BoardView): List<FilterGroup> = BOARD_FILTER_FIELDS.map { (field, label) ->
    val counts = boardTickets(tickets, view.copy(f = view.f - field)).groupingBy { fieldOf(it, field) }.eachCount()
    val selected = view.f[field].orEmpty()
    FilterGroup(field, label, (counts.keys + selected).sorted().map { FilterOption(it, it, counts[it] ?: 0, it in selected) })
}

/** What ticket shows for starting it: busy while a start is on its way, its place while it is queued
 *  (blocked when the queue gives a reason), else the button, with the last start's error. */
fun startControl(start: StartState?, queued: QueuedTicket?, clone: Boolean, more: Boolean): StartControl = when {
    start?.pending == true -> StartControl.Busy
    queued != null -> StartControl.Queued(
        queued.position, !queued.reason.isNullOrBlank(), queued.reason, queued.error,
        expired = queued.reason == "expired", paused = queued.reason == "paused", epicCap = queued.reason == "epic-cap",
    )
    else -> StartControl.Button(clone, more, start?.error)
}

/** The session started for ticket [key] among [agents]: one on a branch named after the ticket
 *  ("API-12", "API-12-retry", "feat/API-12"), a running one first. Host key and session. */
fun ticketSession(agents: List<AgentInfo>, key: String): Pair<String, SessionInfo>? {
    val named = Regex("(^|/)${Regex.escape(key)}(-|$)", RegexOption.IGNORE_CASE)
    val found = agents.flatMap { a -> a.sessions.filter { named.containsMatchIn(it.branch) }.map { a.key to it } }
    return found.firstOrNull { it.second.status == "running" } ?: found.firstOrNull()
}

/** The site's hosts, models and runtimes from the fleet: [site] as read, for the hosts of its org. */
fun boardSiteOf(site: BoardSite, agents: List<AgentInfo>, policy: ModelPolicy): BoardSite {
    val hosts = agents.filter { it.siteKeyOf() == site.siteKey }
    return site.copy(
        online = hosts.any { it.online },
        hostOptions = hosts.map { HostOption(it.key, it.device.ifBlank { it.key.bareKey() }, it.online) },
        models = BoardModels(policy.allowed.values.flatten().distinct(), policy.defaults.values.distinct().joinToString()),
        dshAvailable = hosts.any { it.dsh?.available == true },
        qwenAvailable = hosts.any { it.qwen?.available == true },
    )
}

/** An epic [run] as the board shows it. A child is done when the run counts it done or its ticket is
 *  in a done status, running while its ticket is in progress, ready when every earlier wave is done,
 *  else blocked; one on a dependency cycle is never ready. */
fun epicRunView(run: EpicRun, tickets: List<JiraTicket>): EpicRunView {
    val byKey = tickets.associateBy { it.key }
    val done = run.children.filter { it in run.doneChildren || byKey[it]?.statusCategory == "done" }.toSet()
    fun child(k: String, ready: Boolean) = EpicChild(
        k, run.childTitles[k] ?: byKey[k]?.summary.orEmpty(),
        when {
            k in done -> EpicChildStatus.DONE
            byKey[k]?.statusCategory == "indeterminate" -> EpicChildStatus.RUNNING
            ready && k !in run.cycle -> EpicChildStatus.READY
            else -> EpicChildStatus.BLOCKED
        },
    )
    var earlierDone = true
    val waves = run.waves.map { w ->
        w.map { child(it, earlierDone) }.also { earlierDone = earlierDone && w.all { it in done } }
    }
    val cycleChildren = run.cycle.map { child(it, false) }
    val all = (waves.flatten() + cycleChildren).distinctBy { it.key }
    return EpicRunView(
        run.state, run.paused, run.children.size, done.size, all.groupingBy { it.status }.eachCount(),
        waves, cycleChildren, run.cycle.isNotEmpty(), run.maxConcurrent,
    )
}
