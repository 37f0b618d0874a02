/*
 * Builds the sessions tab from FleetViewModel's fleet state. sessionLists flattens every agent's
 * sessions and ranks them into review, active, idle and sleeping groups. It also builds the queue
 * and the ended sessions, newest first. SessionsRoute keeps the host and repo filter, the
 * selection and the search as remembered MutableStates. On each composition it filters agents by
 * host, ranks them, then narrows the result by repo. The cards report taps back, and the route
 * turns them into view-model calls. Selecting a live session sets chat, and selecting an ended one
 * sets ended; each clears the other, and the detail shows beside the list or in its place.
 */
package work.turma.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.Lucide
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import work.turma.app.TurmaApplication
import work.turma.app.core.HistorySection
import work.turma.app.core.LiveState
import work.turma.app.core.ageStr
import work.turma.app.core.attentionLabel
import work.turma.app.core.liveState
import work.turma.app.core.orgColorMap
import work.turma.app.core.sessionName
import work.turma.app.core.siteKeyOf
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState
import work.turma.app.model.SearchMatch
import work.turma.app.vm.FleetViewModel

/** A live session as the sessions tab ranks it; [key] ("host/id") selects and prioritises it. */
data class RankedSession(val flat: FlatSession, val key: String)

/** The sessions tab's rows: the live sessions in their groups, the queue, the ended sessions
 *  (newest first) and the history search's matches. */
data class SessionLists(
    val live: LiveGroups,
    val queued: List<FlatSession>,
    val ended: List<EndedSession>,
    val matches: List<SearchMatch>,
)

/** The fleet a `State<FleetState>` holds. */
fun fleetOf(state: State<*>): FleetState = state.value as FleetState

/** Ranks the sessions of [agents]: queued ones apart; the others by what they do now, those in
 *  [prioritized] first, then waiting before working before holding, then the newest. */
fun sessionLists(agents: List<AgentInfo>, prioritized: Set<String>, now: Long, matches: List<SearchMatch>): SessionLists {
    // Each session carries its agent's key, device, online flag, last-seen time and terminal flag,
    // so rows need not look the agent up again.
    val flats = agents.flatMap { a ->
        a.sessions.map { FlatSession(a.key, a.device, a.online, a.lastSeen, it, a.terminalOnline) }
    }
    // Queued sessions are kept apart and never ranked; they stay in agent order.
    val (queued, live) = flats.partition { it.session.status == "queued" }
    // Two sorts: first by descending createdAt, then a stable sortedWith, so creation order
    // survives as the tie-breaker. Prioritised keys come first because false sorts before true.
    // Then comes the live state's ordinal, with WAITING moved to -1 so it precedes every other
    // state. For example, a prioritised working session sorts above an unprioritised waiting one.
    val ranked = live.map { RankedSession(it, "${it.host}/${it.session.id}") }
        .sortedByDescending { it.flat.session.createdAt }
        .sortedWith(compareBy({ it.key !in prioritized }, { liveState(it.flat.session, it.flat.hostLastSeen, now).ordinal.let { o -> if (o == LiveState.WAITING.ordinal) -1 else o } }))
    // groupBy keeps the ranked order inside each group. STOPPED becomes sleeping. IDLE whose
    // attention state is "idle" becomes review, and any other IDLE becomes idle. Every remaining
    // state counts as active.
    val byState = ranked.groupBy {
        when (liveState(it.flat.session, it.flat.hostLastSeen, now)) {
            LiveState.STOPPED -> "sleeping"
            LiveState.IDLE -> if (it.flat.session.attention?.state == "idle") "review" else "idle"
            else -> "active"
        }
    }
    // Closed sessions, and the transcripts each repo can resume.
    val ended = agents.flatMap { a ->
        (a.closedSessions.map { EndedKind.CLOSED to it } + a.repos.flatMap { r -> r.resumable.map { EndedKind.RESUMABLE to it } }).map { (kind, c) ->
            EndedSession(
                a.key, a.device, a.online, kind, c.id, c.transcriptId, c.repo, c.name, c.status, c.errorMsg,
                c.endedAt, runCatching { OffsetDateTime.parse(c.endedAt).toInstant().toEpochMilli() }.getOrDefault(0L),
                c.prs, c.cwd, c.agentType,
            )
        }
    }.sortedByDescending { it.endedMs }
    // A group with no sessions becomes an empty list. Ended is already sorted newest first, and an
    // endedAt that fails to parse counts as 0 and sinks to the end.
    return SessionLists(
        LiveGroups(byState["review"].orEmpty(), byState["active"].orEmpty(), byState["idle"].orEmpty(), byState["sleeping"].orEmpty()),
        queued, ended, matches,
    )
}

/** Sets the filter states to the picked host [deviceId] and [repo] and drops what the old
 *  filter showed: the selection, the search and its matches. */
@Suppress("UNCHECKED_CAST")
fun sessionsFilterChanged(
    device: MutableState<*>, repoState: MutableState<*>, chat: MutableState<*>, ended: MutableState<*>,
    query: MutableState<*>, matches: MutableState<*>, endedOpen: MutableState<*>, deviceId: String?, repo: String?,
) {
    (device as MutableState<String?>).value = deviceId
    (repoState as MutableState<String?>).value = repo
    (chat as MutableState<Any?>).value = null
    (ended as MutableState<Any?>).value = null
    (query as MutableState<String>).value = ""
    (matches as MutableState<List<SearchMatch>>).value = emptyList()
    (endedOpen as MutableState<Boolean>).value = false
}

/** The sessions list: the search's matches while there is a query, else review, active, idle,
 *  queued and sleeping sessions, then the history ([section]). [host] is the selected key,
 *  [endedOpen] whether the ended list is open. */
fun sessionsListItems(
    lists: SessionLists, active: List<RankedSession>, review: List<RankedSession>, idleList: List<RankedSession>,
    queued: List<FlatSession>, sleeping: List<RankedSession>, ended: List<EndedSession>,
    section: HistorySection, archived: List<*>, query: String, loading: State<*>, now: Long, hostTint: Map<String, Color>,
    model: FleetViewModel, host: String?, onSelect: (String, String) -> Unit, endedOpen: MutableState<Boolean>,
    onSelectEnded: (String, String) -> Unit, fleet: State<FleetState>, scope: LazyListScope,
) {
    // All item and items calls below go to the LazyListScope passed in.
    with(scope) {
        // A non-blank query replaces the whole list with search output, and the return below skips
        // every other section.
        if (query.isNotBlank()) {
            when {
                // Only a value equal to true counts as loading. While it holds, older matches are
                // hidden behind the note.
                loading.value == true -> item { HistoryNote("Searching…") }
                lists.matches.isEmpty() -> item { SearchNoMatchItem(query) }
                else -> items(lists.matches.size) { SearchMatchRowContent(lists.matches, host, onSelectEnded)(this, it) }
            }
            return
        }
        // Review gets a header only when it has sessions, while active always shows its header.
        // When active is empty, a note follows instead.
        if (review.isNotEmpty()) {
            item { with(ReviewSectionLabel(review)) { Content() } }
            items(review.size) { RankedSessionItemContent(review, now, hostTint, host, model, onSelect, fleet)(this, it) }
        }
        item { with(ActiveSectionLabel(active)) { Content() } }
        if (active.isEmpty()) item { with(NoActiveSessionsText(review, idleList, sleeping)) { Content() } }
        // Each row builds its own RankedSessionItemContent, which reads active[index]; the count
        // comes from the same list, so the index stays in range.
        items(active.size) { RankedSessionItemContent(active, now, hostTint, host, model, onSelect, fleet)(this, it) }
        if (idleList.isNotEmpty()) {
            item { SectionLabel("Idle (${idleList.size})", Modifier.padding(top = 6.dp, bottom = 2.dp)) }
            items(idleList.size) { RankedSessionItemContent(idleList, now, hostTint, host, model, onSelect, fleet)(this, it) }
        }
        // The queue and its header appear only when something is queued.
        if (queued.isNotEmpty()) {
            item { QueuedSectionItem(queued) }
            items(queued.size) { QueuedSessionItemContent(queued, now, hostTint, model)(this, it) }
        }
        // Sleeping sessions come after the queue, with their own header.
        if (sleeping.isNotEmpty()) {
            item { SleepingSectionItem(sleeping) }
            items(sleeping.size) { SleepingSessionItemContent(sleeping, now, hostTint, host, model, onSelect, fleet)(this, it) }
        }
        // In RECENT the ended header toggles endedOpen, and ended rows are laid out only while it
        // is true. Otherwise only a count label for archived appears.
        if (section == HistorySection.RECENT) {
            item { EndedSessionsHeader(endedOpen, ended) }
            if (endedOpen.value) items(ended.size) { EndedSessionItemContent(ended, now, hostTint, host, onSelectEnded, model, onSelect)(this, it) }
        } else {
            item { SectionLabel("Archived (${archived.size})", Modifier.padding(top = 6.dp, bottom = 2.dp)) }
        }
    }
}

/** A live session's card: its state, name, repo and host and what it waits on. Tapping opens it;
 *  the menu puts it first, renames it, sets its summary, moves it to one of [moveTargets] or kills it. */
@Composable
fun SessionListCard(
    s: FlatSession, now: Long, tint: Color?, selected: Boolean, moveTargets: List<AgentInfo>,
    onPrioritize: () -> Unit, onRename: (String) -> Unit, onMove: (String) -> Unit, onOpen: () -> Unit,
    onKill: () -> Unit, onSummary: (String) -> Unit,
) {
    // Each card keeps its own menu flag across recompositions.
    var menu by remember { mutableStateOf(false) }
    // The text being edited: the name, or the summary when the flag is set.
    var editing by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The whole card opens the session, while the action menu's button takes its own taps.
    TurmaCard(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = onOpen), tint) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The dot's state comes from the same liveState check the ranking uses, at this now.
            StateDot(liveState(s.session, s.hostLastSeen, now))
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(sessionName(s.session), fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                // Blank parts are dropped before joining, so a session with no repo shows just its
                // device.
                Text(
                    listOf(s.session.repo, s.device).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The attention line appears only when attentionLabel returns text.
                attentionLabel(s.session.attention)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Box {
                IconButton({ menu = true }) { Icon(Lucide.EllipsisVertical, "Session actions") }
                DropdownMenu(menu, { menu = false }) {
                    // Every menu entry closes the menu before it acts.
                    DropdownMenuItem({ Text("Put first") }, { menu = false; onPrioritize() })
                    // Rename and Summary each open the editor seeded with the current value; the
                    // flag records which one is being edited.
                    DropdownMenuItem({ Text("Rename") }, { menu = false; editing = false to s.session.label })
                    DropdownMenuItem({ Text("Summary") }, { menu = false; editing = true to s.session.summary })
                    // One entry per move target, named by device or else key; onMove gets the
                    // target's key.
                    for (t in moveTargets) DropdownMenuItem({ Text("Move to ${t.device.ifBlank { t.key }}") }, { menu = false; onMove(t.key) })
                    DropdownMenuItem({ Text("Kill") }, { menu = false; onKill() })
                }
            }
        }
    }
    // Typing replaces the pair but keeps its flag. Save trims the text and calls onSummary or
    // onRename; Cancel or an outside tap drops the edit without calling either. Only the summary
    // field allows several lines.
    editing?.let { (summary, text) ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (summary) "Session summary" else "Rename session") },
            text = { OutlinedTextField(text, { editing = summary to it }, singleLine = !summary, label = { Text(if (summary) "Summary" else "Name") }) },
            confirmButton = { TextButton({ editing = null; if (summary) onSummary(text.trim()) else onRename(text.trim()) }) { Text("Save") } },
            dismissButton = { TextButton({ editing = null }) { Text("Cancel") } },
        )
    }
}

/** A queued session's card: why and since when it waits; [onAction] cancels it. */
@Composable
fun QueuedSessionCard(fs: FlatSession, now: Long, tint: Color?, onAction: () -> Unit) {
    TurmaCard(Modifier.fillMaxWidth().padding(vertical = 3.dp), tint) {
        Row(Modifier.padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sessionName(fs.session), fontWeight = FontWeight.Medium, maxLines = 1)
                // A blank queuedAt becomes null, and nulls and blanks are filtered out, giving
                // repo, device, reason and age joined with " · ".
                Text(
                    listOf(fs.session.repo, fs.device, fs.session.queuedReason, fs.session.queuedAt.takeIf { it.isNotBlank() }?.let { ageStr(it, now) })
                        .filter { !it.isNullOrBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Cancel only reports the tap; the caller decides what cancelling does.
            GhostButton("Cancel", onAction)
        }
    }
}

/** An ended session's row: when it ended and why; tapping opens its transcript, Resume runs it again. */
@Composable
fun EndedSessionRow(e: EndedSession, now: Long, tint: Color?, selected: Boolean, onOpen: () -> Unit, onResume: () -> Unit) {
    TurmaCard(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = onOpen), tint) {
        Row(Modifier.padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the session id.
                Text(e.name.ifBlank { e.id }, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                // Parts are joined the same way as on the live card, with the error message last.
                Text(
                    listOf(e.repo, e.device, e.endedAt.takeIf { it.isNotBlank() }?.let { ageStr(it, now) }, e.errorMsg)
                        .filter { !it.isNullOrBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Resume is disabled while the session's host is offline.
            GhostButton("Resume", onResume, enabled = e.online)
        }
    }
}

/** A history search hit: the matching text and the host it ran on. */
@Composable
fun HistoryMatchRow(match: SearchMatch, selected: Boolean, onSelectEnded: () -> Unit) {
    // The whole row is tappable; the matching text is cut off after two lines.
    Column(Modifier.fillMaxWidth().clickable(onClick = onSelectEnded).padding(vertical = 6.dp)) {
        Text(match.text, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 2)
        Text(match.host, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A muted line in the history part of the list. */
@Composable
fun HistoryNote(text: String) {
    // Used for notes such as the searching message.
    Text(text, Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** Cancels queued session [item]. */
fun queueSessionAction(vm: FleetViewModel, item: FlatSession) = vm.kill(item.host, item.session.id)

/** Reports [match]'s host and transcript id to [onSelectEnded]. */
fun selectEndedAction(onSelectEnded: (String, String) -> Unit, match: SearchMatch) = SelectEndedMatchAction(onSelectEnded, match)()

/** The sessions tab: the ranked list and a search over past sessions; a picked session opens in
 *  chat beside the list when [wide], else in its place (Back returns to the list). */
@Composable
fun SessionsRoute(wide: Boolean, goTab: (TopDest) -> Unit, onTerminal: (String, String) -> Unit, onTrajectory: (String, String) -> Unit) {
    // The view model is shared with its owner, and start runs once when the route enters
    // composition.
    val vm: FleetViewModel = viewModel()
    LaunchedEffect(Unit) { vm.start() }
    val fleet = vm.fleet.collectAsStateWithLifecycle()
    val prioritized by vm.prioritized.collectAsStateWithLifecycle()
    // The cast assumes the application object is TurmaApplication.
    val api = (LocalContext.current.applicationContext as TurmaApplication).container.client.api
    // These states are kept as MutableState objects, not delegated, so SessionsFilterCallback can
    // write straight into them.
    val device = remember { mutableStateOf<String?>(null) }
    val repo = remember { mutableStateOf<String?>(null) }
    val chat = remember { mutableStateOf<Pair<String, String>?>(null) }
    val ended = remember { mutableStateOf<Pair<String, String>?>(null) }
    val query = remember { mutableStateOf("") }
    val matches = remember { mutableStateOf(emptyList<SearchMatch>()) }
    val endedOpen = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    // Keyed on the query, so each edit cancels the running search. The 300 ms delay debounces it,
    // so a burst of typing searches only the last text. A blank query clears matches at once.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        if (q.isEmpty()) return@LaunchedEffect run { matches.value = emptyList() }
        searching.value = true
        delay(300)
        // A failed search yields no matches; the hub's groups are flattened into one list.
        matches.value = runCatching { api.searchHistory(q) }.getOrNull()?.groups.orEmpty().flatMap { it.matches }
        searching.value = false
    }
    // Each selector clears the other, so at most one of chat and ended is set. detail prefers
    // chat.
    val onSelect: (String, String) -> Unit = { h, s -> ended.value = null; chat.value = h to s }
    val onSelectEnded: (String, String) -> Unit = { h, t -> chat.value = null; ended.value = h to t }
    val detail = chat.value ?: ended.value
    val list = @Composable { m: Modifier ->
        val f = fleet.value
        // A null device means every host is shown.
        val agents = f.agents.filter { (device.value == null || it.key == device.value) }
        // The ranking uses the wall clock at each composition. The repo filter runs after ranking,
        // so the order is kept; search matches are not filtered by repo.
        val lists = sessionLists(agents, prioritized, System.currentTimeMillis(), matches.value).let { l ->
            if (repo.value == null) l else l.copy(
                live = LiveGroups(
                    l.live.review.filter { it.flat.session.repo == repo.value }, l.live.active.filter { it.flat.session.repo == repo.value },
                    l.live.idle.filter { it.flat.session.repo == repo.value }, l.live.sleeping.filter { it.flat.session.repo == repo.value },
                ),
                queued = l.queued.filter { it.session.repo == repo.value }, ended = l.ended.filter { it.repo == repo.value },
            )
        }
        // The org colour map is rebuilt only when agents or their org colours change.
        val indexByOrg = remember(f.agents, f.orgColors) { orgColorMap(f.agents.map { it.siteKeyOf() }, f.orgColors) }
        // Agents with no tint are left out, so their cards get a null tint.
        val tints = f.agents.mapNotNull { a -> orgTintOf(a, indexByOrg)?.let { a.key to it } }.toMap()
        // Uses the same "host/id" form as RankedSession's key, so the open session's row is drawn
        // selected.
        val selectedKey = detail?.let { "${it.first}/${it.second}" }
        // Remembered once; it holds the same state objects for the route's whole life.
        val onFilter = remember { SessionsFilterCallback(device, repo, chat, ended, query, matches, endedOpen) }
        Column(m) {
            // A host to show alone, picked again to show all.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the chosen host again passes null, which shows every host. Any chip also
                // clears the repo filter, the selection, the search and endedOpen through
                // sessionsFilterChanged.
                for (a in f.agents) FilterChip(device.value == a.key, { onFilter(if (device.value == a.key) null else a.key, null) }, { Text(a.device.ifBlank { a.key }) })
            }
            // Each edit changes query.value, which restarts the search effect above.
            OutlinedTextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                singleLine = true, placeholder = { Text("Search past sessions") },
            )
            // The list fills whatever modifier space the caller gave, so it works both as the
            // whole tab and as the left pane.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The live view always passes RECENT with no archived items, and the searching
                // state serves as loading.
                SessionsListContent(
                    lists, lists.live.active, lists.live.review, lists.live.idle, lists.queued, lists.live.sleeping, lists.ended,
                    HistorySection.RECENT, emptyList<Any>(), query.value, searching, System.currentTimeMillis(), tints, vm, selectedKey,
                    onSelect, endedOpen, onSelectEnded, fleet,
                )(this)
            }
        }
    }
    // Shows whichever of chat or ended is set.
    val detailPane = @Composable { back: () -> Unit ->
        chat.value?.let { (h, s) -> ChatScreen(h, s, back, { onTerminal(h, s) }, { tid -> onTrajectory(h, tid) }) }
        // EndedSessionView gets onSelect so it can open a live chat, and it is told whether the
        // layout is narrow.
        ended.value?.let { (h, t) -> EndedSessionView(h, t, back, onSelect, !wide) }
    }
    // Clearing both returns to the list alone.
    val back = { chat.value = null; ended.value = null }
    // When narrow with a selection, the detail replaces the scaffold, so the bottom bar is hidden
    // and Back returns to the list.
    if (!wide && detail != null) {
        BackHandler(onBack = back)
        detailPane(back)
    } else {
        // Wide layout splits 1 : 1.5, so the list takes 40% of the width and the detail 60%.
        MainScaffold(TopDest.SESSIONS, goTab) { m ->
            if (wide) Row(m) {
                list(Modifier.weight(1f))
                // The box stays even with nothing selected, so the list keeps its width.
                Box(Modifier.weight(1.5f)) { if (detail != null) detailPane(back) }
            } else list(m)
        }
    }
}
