/*
 * Draws the fleet dashboard in Compose. FleetScreen collects the view model's flows, narrows the
 * fleet to the org filter and passes it to fleetListContent, which lays out a push banner, summary
 * tiles, an empty state and one host card per agent. An expanded host card shows repo sections and
 * session cards through HostSectionExpanded, RepoSection and SessionCard. Spawn, resume, prune,
 * delete, restart and session-menu taps only store a target in FleetScreen's remembered state.
 * That state shows the matching dialog, and each dialog's confirm calls the view model and clears
 * the target. The header, the org filter chip and the formatters for tokens, model names and
 * status labels are shared helpers.
 */
package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.Lucide
import java.util.Locale
import kotlinx.coroutines.delay
import work.turma.app.TurmaApplication
import work.turma.app.core.FleetSummary
import work.turma.app.core.LiveState
import work.turma.app.core.ModelSource
import work.turma.app.core.RepoDelete
import work.turma.app.core.Runtime
import work.turma.app.core.ageStr
import work.turma.app.core.attentionDialog
import work.turma.app.core.attentionFor
import work.turma.app.core.attentionHintLine
import work.turma.app.core.attentionLabel
import work.turma.app.core.attentionStalled
import work.turma.app.core.attentionSuggested
import work.turma.app.core.bareKey
import work.turma.app.core.jsTrim
import work.turma.app.core.liveState
import work.turma.app.core.orgColorMap
import work.turma.app.core.scopedAgents
import work.turma.app.core.scopedRetired
import work.turma.app.core.sessionName
import work.turma.app.core.siteKeyOf
import work.turma.app.core.waitingRow
import work.turma.app.core.workLine
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState
import work.turma.app.model.LiveSession
import work.turma.app.model.ModelUsage
import work.turma.app.model.RepoDeleteInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.FleetViewModel

const val TURMA_HOME_URL = "https://turma.work/?home=1"
const val HELP_URL = "https://turma.work/support"

// Splits a version string into its leading token and the parenthesized suffix.
private val CLAUDE_VERSION_RE = Regex(
    "([^\n\t\u000b\u000c\r \u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+)" +
        "[\n\t\u000b\u000c\r \u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]+" +
        "\\(([^\n\r\u2028\u2029]+)\\)"
)

/** Fleet dashboard: header, banners, the fleet list, and its dialogs. */
@Composable
fun FleetScreen(
    onOpenChat: (site: String, session: String) -> Unit,
    modifier: Modifier = Modifier,
    vm: FleetViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least started. A new value in fleet,
    // filter, pending actions, refresh flag or spawn attachments recomposes the screen.
    val fleet by vm.fleet.collectAsStateWithLifecycle()
    val orgFilter by vm.orgFilter.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    val spawnAtt by vm.spawnAtt.collectAsStateWithLifecycle()

    // Narrow the shared fleet state to the rendered (org-filtered) view.
    val scopedAgentList = remember(fleet.agents, orgFilter) { scopedAgents(fleet.agents, orgFilter) }
    // Keyed on all three inputs it reads, so a change to any of them rebuilds the removed-host
    // list that the tiles and the empty state receive.
    val retiredAgents = remember(fleet.retiredUsage, fleet.agents, orgFilter) {
        scopedRetired(fleet.retiredUsage, fleet.agents, orgFilter)
    }
    // Built from the site keys of every agent, not only the filtered ones, together with the
    // fleet's orgColors. orgTintOf later turns each index in this map into a colour.
    val orgColors = remember(fleet.agents, fleet.orgColors) {
        orgColorMap(fleet.agents.map { it.siteKeyOf() }, fleet.orgColors)
    }

    val snackbar = remember { SnackbarHostState() }
    // Start the view model once.
    LaunchedEffect(Unit) { vm.start() }
    // Surface view-model messages in the snackbar.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the current snackbar is dismissed or times out. Messages are
        // therefore shown one at a time, in arrival order, for as long as the screen stays in
        // composition.
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    // Per-host collapse flags keyed by agent key: true means collapsed and a missing entry means
    // expanded. They live only in composition, so they reset when FleetScreen leaves it.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }

    // Dialog/sheet state.
    var spawnRepo by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // Holds a host key and the repo whose resumable entries ResumeDialog lists. A non-null value
    // shows the dialog.
    var resumeTarget by remember { mutableStateOf<Pair<String, RepoInfo>?>(null) }
    // Held as a state object too, for the menu verbs that take it.
    val sessionMenuState = remember { mutableStateOf<Pair<String, SessionInfo>?>(null) }
    // Delegates to the same state object. The lambdas that set sessionMenu and the *FromMenu
    // helpers that write sessionMenuState.value therefore close the same sheet.
    var sessionMenu by sessionMenuState
    var pruneTarget by remember { mutableStateOf<Pair<String, String>?>(null) } // host, repo
    var confirmDelete by remember { mutableStateOf<Pair<String, String>?>(null) } // host, repo
    // A non-null key shows the restart confirmation further down.
    var confirmRestart by remember { mutableStateOf<String?>(null) } // host key

    // The Box lets the snackbar host sit over the bottom of the list column.
    Box(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The refresh button is disabled while a refresh runs, so a tap can't start a second
            // one. rememberUpdatedState gives the icon the latest refreshing value.
            ScreenHeader(
                "Dashboard",
                actions = {
                    HeaderIconButton(
                        onClick = { vm.refresh() },
                        enabled = !refreshing,
                    ) { FleetScreenRefreshIcon(rememberUpdatedState(refreshing))() }
                },
            )
            UpdateBanner()
            OldAppBanner()
            // Every list row comes from fleetListContent. The 6 dp spacing applies alike between
            // the banner, the tiles, the empty text and the host cards.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // These callbacks only record a dialog target in the state above. The matching
                // dialog block below reads it on the next recomposition.
                fleetListContent(
                    fleet = fleet,
                    scopedAgents = scopedAgentList,
                    retiredAgents = retiredAgents,
                    orgColors = orgColors,
                    collapsed = collapsed,
                    pending = pending,
                    vm = vm,
                    onOpenChat = onOpenChat,
                    onSpawn = { spawnRepo = it },
                    onResume = { resumeTarget = it },
                    onSessionMenu = { sessionMenu = it },
                    onPrune = { pruneTarget = it },
                    onDelete = { confirmDelete = it },
                    onRestart = { confirmRestart = it },
                )
            }
        }
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
        )
    }

    // New-session dialog, configured from the chosen host's agent entry.
    spawnRepo?.let { (host, repo, flag) ->
        val spawnLocalModel = ModelSource.hostLocalModel(fleet.agents, host)
        // The dialog's model and runtime settings are looked up by host key in the current agent
        // list, and are read again on each recomposition while the dialog is open.
        val spawnDsh = Runtime.hostDsh(fleet.agents, host)
        val spawnQwen = Runtime.hostQwen(fleet.agents, host)
        // True only when the host's agent exists and reports a positive uploadMaxBytes. A missing
        // agent or a null limit counts as 0 and hides uploads.
        val spawnHasUpload =
            (fleet.agents.firstOrNull { it.key == host }?.uploadMaxBytes ?: 0L) > 0L
        // Attachments are looked up under a host::repo key built from this dialog's host and repo.
        // onSpawn forwards every field to vm.spawn and then closes the dialog.
        SpawnDialog(
            host,
            repo,
            flag,
            spawnLocalModel,
            spawnDsh,
            spawnQwen,
            hasUpload = spawnHasUpload,
            attachments = spawnAtt[host + "::" + repo] ?: emptyList(),
            onAttach = { uris -> vm.attachSpawn(host, repo, uris) },
            onRemoveAttachment = { key -> vm.removeSpawnAttachment(host, repo, key) },
            onDismiss = { spawnRepo = null },
            onSpawn = { prompt, label, baseRef, model, mode, source, localModel, agentType ->
                vm.spawn(host, repo, prompt, label, baseRef, model, mode, source, localModel, agentType)
                spawnRepo = null
            },
        )
    }

    // Resuming passes tid and cwd to the view model for this host, then closes the dialog.
    resumeTarget?.let { (host, repo) ->
        ResumeDialog(
            repo = repo,
            onDismiss = { resumeTarget = null },
            onResume = { tid, cwd ->
                vm.resumeTranscript(host, tid, cwd)
                resumeTarget = null
            },
        )
    }

    // Session-card action sheet.
    sessionMenu?.let { (host, session) ->
        SessionActionsDialog(
            session = session,
            onDismiss = { sessionMenu = null },
            onReview = {
                // Open the session's PR review chat when it has one.
                val num = session.prNumber
                if (num != null) {
                    // sessionChatId builds the review chat's id from the branch, host and PR
                    // number. A session with no PR number never gets here, so its sheet stays open
                    // after the tap.
                    onOpenChat(host, sessionChatId(session.branch, host, num))
                    // Every verb in this sheet closes it after acting. The stop, remove and UI
                    // verbs address the session by its branch, while the *FromMenu helpers pass
                    // session.id.
                    sessionMenu = null
                }
            },
            onStop = {
                vm.stopSession(host, session.branch)
                sessionMenu = null
            },
            onRemove = {
                vm.removeSession(host, session.branch)
                sessionMenu = null
            },
            onUiStart = {
                vm.uiStart(host, session.branch)
                sessionMenu = null
            },
            onUiOpen = {
                vm.uiOpen(host, session.branch)
                sessionMenu = null
            },
            onUiStop = {
                vm.uiStop(host, session.branch)
                sessionMenu = null
            },
            onOpen = { openSessionFromMenu(onOpenChat, host, session, sessionMenuState) },
            onKill = { killSessionFromMenu(vm, host, session, sessionMenuState) },
            onStart = { startSessionFromMenu(vm, host, session, sessionMenuState) },
            onRestart = { restartSessionFromMenu(vm, host, session, sessionMenuState) },
            onResume = { resumeSessionFromMenu(vm, host, session, sessionMenuState) },
            onDelete = { deleteSessionFromMenu(vm, host, session, sessionMenuState) },
        )
    }

    // A non-null host and repo pair shows the prune confirmation. Confirming calls vm.prune and
    // clears the target; dismissing only clears it.
    pruneTarget?.let { (host, repo) ->
        ConfirmDialog(
            title = "Prune $repo?",
            message = "Removes worktrees whose commits are merged into the default branch and " +
                "deletes merged local branches. Unmerged or dirty work is left alone.",
            confirmLabel = "Prune",
            onConfirm = {
                vm.prune(host, repo)
                pruneTarget = null
            },
            onDismiss = { pruneTarget = null },
        )
    }

    // Same shape as prune: confirming calls vm.deleteRepo and clears the target, and dismissing
    // only clears it.
    confirmDelete?.let { (host, repo) ->
        ConfirmDialog(
            title = "Delete $repo?",
            // Deleting a repo also removes its session worktrees, so the warning covers
            // uncommitted and unpushed work in all of them.
            message = "Deletes this repo and its session worktrees from the host. " +
                "Uncommitted changes and unpushed commits or branches in the repo and its " +
                "worktrees are lost. Session transcripts are kept.",
            confirmLabel = "Delete",
            onConfirm = {
                vm.deleteRepo(host, repo)
                confirmDelete = null
            },
            onDismiss = { confirmDelete = null },
        )
    }

    // Confirm the agent restart before queuing it: it briefly takes the agent offline.
    confirmRestart?.let { key ->
        ConfirmDialog(
            title = "Restart ${key.bareKey()}'s agent?",
            message = "Restarts the agent manager (e.g. after fixing an expired Claude login). " +
                "It briefly goes down and comes back; running sessions are re-adopted on boot.",
            confirmLabel = "Restart",
            onConfirm = {
                vm.restartAgent(key)
                confirmRestart = null
            },
            onDismiss = { confirmRestart = null },
        )
    }

}

private fun readBoardTarget(boardTarget: MutableState<Triple<String, String, Boolean>?>): Triple<String, String, Boolean>? =
    boardTarget.value

private fun readConfirmDelete(confirmDelete: MutableState<Pair<String, RepoInfo>?>): Pair<String, RepoInfo>? =
    confirmDelete.value

private fun readSessionMenu(sessionMenu: MutableState<Pair<String, SessionInfo>?>): Pair<String, SessionInfo>? =
    sessionMenu.value

private fun readPendingAgentAction(pendingAgentAction: MutableState<Pair<String, String>?>): Pair<String, String>? =
    pendingAgentAction.value

private fun readPendingRepoAction(pendingRepoAction: MutableState<Pair<String, String>?>): Pair<String, String>? =
    pendingRepoAction.value

private fun readExpandedSiteKey(expandedSiteKey: MutableState<String>): String =
    expandedSiteKey.value

/**
 * The fleet list: the push-off banner, the summary tiles, the empty state, and one card per host
 * of the org-filtered view.
 */
internal fun LazyListScope.fleetListContent(
    fleet: FleetState,
    scopedAgents: List<AgentInfo>,
    retiredAgents: List<AgentInfo>,
    orgColors: Map<String, Int>,
    collapsed: SnapshotStateMap<String, Boolean>,
    pending: Map<String, FleetViewModel.SessPending>,
    vm: FleetViewModel,
    onOpenChat: (String, String) -> Unit,
    onSpawn: (Triple<String, String, Boolean>) -> Unit,
    onResume: (Pair<String, RepoInfo>) -> Unit,
    onSessionMenu: (Pair<String, SessionInfo>) -> Unit,
    onPrune: (Pair<String, String>) -> Unit,
    onDelete: (Pair<String, String>) -> Unit,
    onRestart: (String) -> Unit,
) {
    // Shown only while the fleet reports push as disabled. It is always the first row, above the
    // tiles.
    if (!fleet.pushEnabled) {
        item(key = "pushWarn") { PushOffBanner() }
    }

    // Tiles are shown when either list has entries, so they still appear when only removed
    // hosts' usage exists.
    if (scopedAgents.isNotEmpty() || retiredAgents.isNotEmpty()) {
        // The fixed item key keeps the tiles row stable as host cards come and go.
        // FleetScreenTiles returns a lambda, which is invoked at once with this item scope.
        item(key = "tiles") {
            FleetScreenTiles(
                agents = scopedAgents,
                retired = retiredAgents,
            )(this)
        }
    }

    // The empty state depends only on the filtered agents, so it can appear below the tiles and
    // receives the removed hosts to explain them.
    if (scopedAgents.isEmpty()) {
        // This row has no key, so it is identified by its position. When only removed hosts
        // remain, it appears together with the tiles.
        item { FleetScreenEmptyText(retired = retiredAgents, fleet = fleet)(this) }
    }

    // One card per filtered agent, keyed by agent key so item state and scroll position follow the
    // host when the list reorders. LazyColumn rejects duplicate keys, so agent keys must be
    // unique. onToggle stores the negation of the current flag: the first tap on a host with no
    // entry stores true and collapses it.
    items(scopedAgents, key = { it.key }) { a ->
        HostSection(
            agent = a,
            color = orgTintOf(a, orgColors),
            // A non-positive server time means unknown; fall back to the device clock.
            now = fleet.now.takeIf { it > 0L } ?: System.currentTimeMillis(),
            // A host with no entry is shown expanded.
            expanded = collapsed[a.key] != true,
            pending = pending,
            onToggle = { collapsed[a.key] = collapsed[a.key] != true },
            onComposeSpawn = { host, repo, root -> onSpawn(Triple(host, repo, root)) },
            onResume = { host, repo -> onResume(host to repo) },
            onPrune = { host, repo -> onPrune(host to repo) },
            onDeleteRepo = { host, repo -> onDelete(host to repo) },
            onRestart = onRestart,
            onClone = FleetScreenCloneAction(vm),
            onOpenSession = onOpenChat,
            onSessionActions = { host, s -> onSessionMenu(host to s) },
            onCancelQueued = FleetScreenKillAction(vm),
        )
    }
}

// Session menu actions: each one runs its action, then closes the menu.
private fun openSessionFromMenu(
    openSession: (String, String) -> Unit,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    // openSession receives the host key and the session id, the same pair HostSectionExpanded
    // passes for a card tap.
    openSession(agentKey, session.id)
    sessionMenu.value = null
}

private fun killSessionFromMenu(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    // Kill, start, restart, resume and delete all address the session by its id.
    model.kill(agentKey, session.id)
    // Written through the shared state object, so FleetScreen's sessionMenu reads null on the next
    // recomposition and the sheet disappears.
    sessionMenu.value = null
}

private fun startSessionFromMenu(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.start(agentKey, session.id)
    sessionMenu.value = null
}

private fun restartSessionFromMenu(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.restart(agentKey, session.id)
    sessionMenu.value = null
}

private fun resumeSessionFromMenu(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.resume(agentKey, session.id)
    sessionMenu.value = null
}

private fun deleteSessionFromMenu(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.delete(agentKey, session.id)
    sessionMenu.value = null
}

/**
 * Prefers the structured codingAgent report. With a non-empty version it returns the name and
 * version, using a default name when the name is empty. An empty version falls through to the raw
 * string.
 */
fun codingAgentLabel(a: AgentInfo): String {
    val codingAgent = a.codingAgent
    if (codingAgent != null && codingAgent.version.isNotEmpty()) {
        val name = codingAgent.name.ifEmpty { "Claude Code" }
        return "$name ${codingAgent.version}"
    }
    // Legacy agents only report a raw version string; when it matches, its two
    // captured parts are shown in swapped order.
    val raw = a.claudeVersion.jsTrim()
    // A blank or whitespace-only raw version gives an en dash rather than a bare default name.
    if (raw.isEmpty()) return "\u2013"
    // matchEntire needs the whole trimmed string to fit: a token, whitespace, then text in
    // parentheses at the very end. "1.2.3 (Foo)" gives groups "1.2.3" and "Foo" and returns "Foo
    // 1.2.3". "1.2.3" alone doesn't match and gets the default name in front.
    val match = CLAUDE_VERSION_RE.matchEntire(raw)
    return if (match != null) {
        "${match.groupValues[2]} ${match.groupValues[1]}"
    } else {
        "Claude Code $raw"
    }
}

@Composable
internal fun orgTintOf(info: AgentInfo, indexByOrg: Map<String, Int>): Color? {
    val palette = TurmaColors.series()
    val index = indexByOrg[info.siteKeyOf()] ?: return null
    return palette[index % palette.size]
}

// One repo group: a title row with its actions, an optional delete note,
// then the repo's sessions nested below.
@Composable
internal fun RepoSection(
    info: RepoInfo,
    list: List<SessionInfo>,
    now: Long,
    since: Long,
    owner: String,
    pendingByKey: Map<String, FleetViewModel.SessPending>,
    onRepoClick: () -> Unit,
    onResume: () -> Unit,
    onPrune: () -> Unit,
    pruneAllowed: Boolean,
    deletable: Boolean,
    deleteInfo: RepoDeleteInfo?,
    onDelete: () -> Unit,
    onSessionClick: (SessionInfo) -> Unit,
    onSessionAction: (SessionInfo) -> Unit,
    onSessionDismiss: (SessionInfo) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title plus the available actions; start is hidden while the root repo
        // has a running session.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The repos root gets a fixed title. weight(1f) gives the title the width left over
            // after the action buttons.
            Text(
                if (info.root) "⌂ Repos root" else info.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            // The add button is hidden only for the repos root, and only while one of its listed
            // sessions has status "running". Ordinary repos always show it.
            val liveRunning = info.root && list.any { it.status == "running" }
            if (!liveRunning) {
                IconButton(onClick = onRepoClick, Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Add, "Start a session in this repo", Modifier.size(18.dp))
                }
            }
            // Resume appears only when the repo lists resumable entries, which are what
            // ResumeDialog is opened with.
            if (info.resumable.isNotEmpty()) {
                GhostButton("Resume", onResume)
            }
            // pruneAllowed is the host's online flag. RepoDelete.canPrune decides from that flag
            // and the repo.
            if (RepoDelete.canPrune(pruneAllowed, info)) {
                GhostButton("Prune", onPrune)
            }
            if (deletable) {
                // The button becomes a disabled "Deleting…" while RepoDelete.busy reports busy. It
                // decides from the host's delete record and from whether a pending entry exists
                // under the view model's repoDeleteKey for this host and repo.
                val delBusy = RepoDelete.busy(deleteInfo, pendingByKey[FleetViewModel.repoDeleteKey(owner, info.name)] != null)
                if (delBusy) GhostButton("Deleting…", {}, enabled = false) else GhostButton("Delete", onDelete)
            }
        }
        // The note appears only when RepoDelete.note returns one. An "error" status draws it in
        // the critical colour; anything else uses the muted colour.
        RepoDelete.note(deleteInfo)?.let { note ->
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = if (deleteInfo?.status == "error") TurmaColors.critical else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 2.dp)
            )
        }
        // The repo's sessions, nested below the title row.
        Column(modifier = Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Cards keep the filtered list's order. Each card's live state comes from liveState,
            // with the agent's lastSeen as since. Its pending kind comes from the pending map,
            // looked up by host key and session id.
            for (s in list) {
                SessionCard(
                    s, liveState(s, since, now), now,
                    FleetViewModel.sessPending(pendingByKey, owner, s.id),
                    { onSessionClick(s) }, { onSessionAction(s) }, { onSessionDismiss(s) }
                )
            }
        }
    }
}

// Short model names for the repo summary: at most two, without the "claude-"
// prefix and the date suffix.
internal fun shortModels(models: List<ModelUsage>): String =
    if (models.isEmpty()) "–"
    else models.take(2).joinToString(", ") {
        // Only the first two models are named. The regex removes a trailing dash plus exactly
        // eight digits, so "claude-abc-12345678" becomes "abc"; a name without that suffix keeps
        // everything after the prefix. An empty list gives an en dash.
        it.model.removePrefix("claude-").replace(Regex("-\\d{8}$"), "")
    }

// Draws a single session card: its name, state, pills, attention notes,
// and the actions shown for it.
@Composable
private fun SessionCard(info: SessionInfo, state: LiveState, now: Long,
                        pendingKind: String?, onClick: () -> Unit, onActions: () -> Unit,
                        onCancelQueued: () -> Unit) {
    // A blank status counts as "stopped" for the pill and the text rows below.
    val st = info.status.ifBlank { "stopped" }
    // Only the "kill" pending kind changes the card body: it forces the stopping pill and the
    // shutting-down line.
    val killing = pendingKind == "kill"
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    TurmaCard(Modifier.fillMaxWidth()) {
        // Tapping anywhere in the row opens the session. The trailing button or cancel control in
        // the same row handles its own taps.
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A queued session's dot is drawn as waiting.
            StateDot(if (st == "queued") LiveState.WAITING else state)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(sessionName(info), Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // killing wins over the status, so a running session being killed shows
                    // "stopping". Any other status, such as "stopped", is shown as a plain pill of
                    // its own text.
                    when {
                        killing -> Pill("stopping", color = TurmaColors.waiting)
                        // A running session gets no pill; the dot already shows its state.
                        st == "running" -> {}
                        st == "queued" -> Pill("queued", color = TurmaColors.waiting)
                        st == "error" -> Pill("error", color = MaterialTheme.colorScheme.error)
                        else -> Pill(st)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SessionCardMeta(info, muted)
                }
                // The RC line appears only when rcName holds non-blank text.
                if (info.rcName.isNotBlank())
                    Text("RC " + info.rcName, color = muted, fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                // The session's current work line.
                workLine(info)?.let { wl ->
                    Text(wl.text, color = if (wl.risk) TurmaColors.waitingText else muted,
                        fontWeight = FontWeight.SemiBold, maxLines = 2,
                        style = MaterialTheme.typography.bodySmall)
                }
                // While a kill is pending this line replaces the status rows. Stopped and error
                // sessions get no status line here at all.
                if (killing) Text("shutting down\u2026", color = muted, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall)
                else when {
                    st == "running" -> {
                        // Attention label (with its age) when idle, stalled or in a dialog;
                        // otherwise the live state, or the waiting row while waiting.
                        val at = if (state == LiveState.IDLE || attentionStalled(info.attention) ||
                            attentionDialog(info.attention)) attentionLabel(info.attention) else null
                        // An age is computed only when an attention label was chosen. An empty age
                        // adds nothing.
                        val atAge = attentionFor(info.attention, now).takeIf { at != null } ?: ""
                        // The waiting row is used only when no attention label applies. A stalled
                        // session in WAITING therefore shows its attention label instead.
                        val waiting = if (at == null && state == LiveState.WAITING) waitingRow(info, now) else null
                        // Precedence is waiting row, then attention label, then live-state text.
                        // For example, IDLE with label L and age A reads "L · A", and WORKING with
                        // nothing stalled reads "working".
                        var main = waiting ?: (at ?: liveStateLabel(state, info.session))
                        if (waiting == null && atAge.isNotEmpty()) main += "\u00a0·\u00a0" + atAge
                        // The error colour is used only when the text shown is the attention label
                        // of a stalled session.
                        Text(main,
                            color = if (at != null && attentionStalled(info.attention))
                                MaterialTheme.colorScheme.error else muted,
                            maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    }
                    st == "queued" -> {
                        // A blank queuedAt adds no age; otherwise ageStr's result is appended. For
                        // example, reason "offline" with age A reads "queued — host offline · A".
                        val sinceAge = info.queuedAt.takeIf { it.isNotBlank() }?.let { " · " + ageStr(it, now) } ?: ""
                        Text("queued — ${queuedReasonText(info.queuedReason)}$sinceAge",
                            color = TurmaColors.waitingText, maxLines = 1,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The last question put to the user, in quotes.
                info.session?.question?.takeIf { it.isNotBlank() }?.let {
                    // Shown for any status, in curly quotes and cut to two lines.
                    Text("\u201C$it\u201D",
                        color = TurmaColors.waitingText, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Why a permission-waiting session is waiting.
                if (info.attention?.state == "needs-you:permission")
                    // Only the permission-waiting attention state shows its why text, and only
                    // when that text isn't blank.
                    info.attention?.why?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = TurmaColors.waitingText, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                    }
                // Hints and suggestions are hidden once a kill is pending, even though the status
                // still reads running.
                if (st == "running" && !killing) {
                    // The attention hint line and its suggestion.
                    val hint = attentionHintLine(info.attention)
                    if (hint.isNotEmpty()) Text(hint, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                    val sugg = attentionSuggested(info.attention)
                    if (sugg.isNotEmpty()) Text(sugg, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // The error message is shown only for status "error" and only when it is
                // non-blank, up to two lines.
                if (st == "error" && info.errorMsg.isNotBlank())
                    Text(info.errorMsg, color = MaterialTheme.colorScheme.error,
                        maxLines = 2, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SessionCardUsage(info, now, muted)
                }
                // The meter draws nothing when contextPct is null, so a running session with no
                // reading gets no bar.
                if (info.status == "running") ContextMeterBar(info, Modifier.fillMaxWidth().padding(top = 4.dp))
                // PR badges appear only when the session lists at least one PR.
                if (info.prs.isNotEmpty())
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) { SessionCardPrBadges(info) }
            }
            // While an action is pending the action slot shows a busy note instead;
            // a queued session offers only cancel.
            if (pendingKind != null) {
                // A pending action takes the slot before a queued session's cancel button. An
                // unrecognised kind shows "Working…".
                val busyLabel = when (pendingKind) {
                    "resume" -> "Resuming…"; "start" -> "Starting…"; "kill" -> "Killing…"
                    "delete" -> "Deleting…"; "restart" -> "Restarting…"; else -> "Working…"
                }
                Text(busyLabel, modifier = Modifier.padding(end = 6.dp), color = muted,
                    style = MaterialTheme.typography.labelMedium)
            } else if (st == "queued") {
                // First tap on "Cancel" asks to confirm; a tap on "Confirm" cancels.
                var confirming by remember(info.id) { mutableStateOf(false) }
                // The armed flag is remembered per info.id, so it resets when the card shows
                // another session. The effect is keyed on confirming: arming starts a 4-second
                // timer that disarms it. Disarming cancels the running timer, so a confirmed
                // cancel doesn't trigger a late reset.
                LaunchedEffect(confirming) { confirmationTimeout(confirming) { confirming = false } }
                // Two taps within the window cancel the queued session; a single tap only arms the
                // button.
                GhostButton(if (confirming) "Confirm" else "Cancel", onClick = {
                    if (confirming) { confirming = false; onCancelQueued() } else { confirming = true }
                })
            } else IconButton(onClick = onActions) { IconActions() }
        }
    }
}

// Full-width notice drawn in the theme's tertiary container colours
@Composable
private fun PushOffBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        // The text is fixed. The banner only explains the re-pair step on the host and offers no
        // action.
        Text(
            text = "Your Monthly fallback pushes were disabled in Claude after earlier failures. " +
                "Open a Claude session on the host and run `/mobile` to re-pair push — the app " +
                "can't re-enable the device bridge remotely.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Fleet at a glance: reachability first, then concurrency and idle work
@Composable
internal fun FleetTiles(summary: FleetSummary) {
    // Two tiles per row
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // weight(1f), with at most two items per row, splits each row evenly, so the six tiles
        // form three rows of two.
        val tile = Modifier.weight(1f)
        // Appended only to the three token tiles, and only when the totals include removed hosts'
        // usage.
        val removed = if (summary.retiredCounted) " · incl. removed hosts" else ""
        // The hint lists the devices separated by commas, or a placeholder when the joined text is
        // blank, as it is for an empty list.
        SummaryTile("Hosts online", "${summary.hostsOnline} / ${summary.hostsTotal}",
            summary.devices.joinToString(", ").ifBlank { "no devices yet" },
            tile)
        // Without a session cap only the running count is shown; with a cap it reads running /
        // cap.
        SummaryTile("Running sessions",
            if (summary.maxSessions != null) "${summary.running} / ${summary.maxSessions}"
            else "${summary.running}",
            "${summary.totalSessions} total", tile)
        SummaryTile("Ready for review", "${summary.waiting}",
            "sessions waiting on you", tile)
        SummaryTile("Tokens today", fmtTokens(summary.tokensToday),
            "all sessions, incl. cache$removed", tile)
        SummaryTile("Tokens this week", fmtTokens(summary.tokensWeek),
            "last 7 days (UTC)$removed", tile)
        // An en dash as topModels gives the generic hint; any other value is named after "mostly".
        SummaryTile("Tokens all-time", fmtTokens(summary.tokensAllTime),
            (if (summary.topModels == "–") "every session ever"
             else "mostly ${summary.topModels}") + removed, tile)
    }
}

/**
 * The hint is cut to one line, so long device lists or model names don't make the tile taller.
 */
@Composable
private fun SummaryTile(
    label: String,
    value: String,
    hint: String,
    modifier: Modifier = Modifier,
) {
    TurmaCard(modifier = modifier) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            SectionLabel(label)
            Text(value, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
            Text(hint, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp))
        }
    }
}

// Open the support page through the given handler
fun openHelp(uriHandler: UriHandler) {
    try {
        uriHandler.openUri("https://app-help.example/support")
    } catch (_: Throwable) {
        // no handler for the link on this device: ignore
    }
}

/**
 * Top-of-screen header: title on the left, then the new-ticket action, the
 * organization filter, optional custom [actions] and an overflow menu holding
 * the screen's [menuItems] followed by [ScreenHeaderMenuContent]'s rows, "Sign out" last.
 */
@Composable
internal fun ScreenHeader(
  title: String,
  menuItems: @Composable (onDismiss: () -> Unit) -> Unit = NoHeaderMenuItems,
  actions: @Composable () -> Unit = {},
) {
  // The sign-out action comes from LocalSignOut. It is passed to ScreenHeaderMenuContent together
  // with the URI handler and the menu's open flag.
  val signOut = LocalSignOut.current
  val uriHandler = LocalUriHandler.current
  // Each header owns its menu flag, so menus on different screens open and close independently.
  val menuOpen = remember { mutableStateOf(false) }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, end = 4.dp, top = 2.dp, bottom = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title,
      modifier = Modifier.padding(end = 8.dp),
      style = MaterialTheme.typography.headlineSmall,
      fontWeight = FontWeight.SemiBold,
    )
    // The spacer takes all free width, pushing the action group to the end of the row.
    Spacer(Modifier.weight(1f))
    // Drop the minimum interactive size so all trailing actions fit in the row.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        NewTicketAction()
        // Weight with fill = false lets the chip shrink when the row has little free space.
        OrgFilterAction(Modifier.weight(1f, fill = false))
        // Inline content between the filter and the overflow menu.
        actions()
        // Overflow menu.
        Box(contentAlignment = Alignment.TopStart) {
          // The icon button only sets the flag. DropdownMenu's dismiss request clears it, and
          // ScreenHeaderMenuContent receives the same flag.
          HeaderIconButton({ menuOpen.value = true }) {
            Icon(Lucide.EllipsisVertical, contentDescription = null)
          }
          DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
          ) {
            // Screen-specific entries before the generic ones.
            ScreenHeaderMenuContent({ close ->
              menuItems(close)
              // Compared by reference, so only the exact NoHeaderMenuItems instance suppresses the
              // divider; any other lambda, even an empty one, gets a divider above the generic rows.
              if (menuItems !== NoHeaderMenuItems) {
                HorizontalDivider()
              }
            }, uriHandler, signOut, menuOpen)
          }
        }
      }
    }
  }
}

/** The default of [ScreenHeader]'s menu items: none, and no divider above the generic rows. */
val NoHeaderMenuItems: @Composable (onDismiss: () -> Unit) -> Unit = {}

/**
 * Header chip with the org filter: "All orgs", the one org shown, or how many. Its menu toggles
 * each org the fleet reports; "All orgs" clears the filter. Every tab reads the stored filter.
 */
@Composable
fun OrgFilterAction(modifier: Modifier = Modifier) {
    // Reads the app-wide container directly, so the application object must be a TurmaApplication
    // or the cast throws. Every screen that shows this chip reads and writes the same stored
    // filter.
    val container = (LocalContext.current.applicationContext as TurmaApplication).container
    val fleet by container.fleet.state.collectAsStateWithLifecycle()
    val selected by container.org.stored.collectAsStateWithLifecycle()
    // Selected orgs stay listed while no host reports them, so they can still be cleared.
    val orgs = remember(fleet.agents, selected) {
        (fleet.agents.map { it.siteKeyOf() }.filter { it.isNotBlank() } + selected).distinct().sorted()
    }
    // Hidden when there is at most one org to pick and nothing is selected. A fleet with one org
    // and an empty filter shows no chip, but a selection that no host reports keeps the chip
    // visible so it can be cleared.
    if (orgs.size < 2 && selected.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        TextButton(onClick = { open = true }, contentPadding = PaddingValues(horizontal = 8.dp)) {
            // Zero selected reads "All orgs", one shows that org's name, and more show a count
            // such as "3 orgs".
            Text(
                when (selected.size) { 0 -> "All orgs"; 1 -> selected.first(); else -> "${selected.size} orgs" },
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Clearing the filter also closes the menu.
            DropdownMenuItem(
                text = { Text("All orgs") },
                leadingIcon = { if (selected.isEmpty()) Icon(Lucide.Check, contentDescription = null) },
                onClick = { container.org.set(emptySet()); open = false },
            )
            // Toggling an org updates the stored set but leaves the menu open, so several orgs can
            // be picked in one pass. The check marks follow the stored selection as it flows back.
            for (o in orgs) DropdownMenuItem(
                text = { Text(o) },
                leadingIcon = { if (o in selected) Icon(Lucide.Check, contentDescription = null) },
                onClick = { container.org.set(if (o in selected) selected - o else selected + o) },
            )
        }
    }
}

/**
 * The body of an expanded host card: each repo the agent lists with its sessions (the repos root
 * holds the root sessions), then the clones not yet done and a picker of repos to clone.
 */
@Composable
internal fun HostSectionExpanded(
    agent: AgentInfo,
    now: Long,
    pending: Map<String, FleetViewModel.SessPending>,
    onComposeSpawn: (host: String, repo: String, root: Boolean) -> Unit,
    onResume: (host: String, repo: RepoInfo) -> Unit,
    onPrune: (host: String, repo: String) -> Unit,
    onDeleteRepo: (host: String, repo: String) -> Unit,
    onClone: (host: String, repo: String, source: String?) -> Unit,
    onOpenSession: (host: String, session: String) -> Unit,
    onSessionActions: (host: String, session: SessionInfo) -> Unit,
    onCancelQueued: (host: String, session: SessionInfo) -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Repos keep the agent's order. The root repo gets every root session; any other repo gets
        // the non-root sessions whose repo equals its name. A non-root session that names no
        // listed repo gets no card here.
        for (repo in agent.repos) {
            RepoSection(
                info = repo,
                list = agent.sessions.filter { if (repo.root) it.root else !it.root && it.repo == repo.name },
                now = now,
                since = agent.lastSeen,
                owner = agent.key,
                pendingByKey = pending,
                onRepoClick = { onComposeSpawn(agent.key, repo.name, repo.root) },
                onResume = { onResume(agent.key, repo) },
                onPrune = { onPrune(agent.key, repo.name) },
                pruneAllowed = agent.online,
                deletable = RepoDelete.canDelete(agent, repo),
                deleteInfo = RepoDelete.record(agent, repo.name),
                onDelete = { onDeleteRepo(agent.key, repo.name) },
                onSessionClick = { onOpenSession(agent.key, it.id) },
                onSessionAction = { onSessionActions(agent.key, it) },
                onSessionDismiss = { onCancelQueued(agent.key, it) },
            )
        }
        // Finished clones are hidden. A failed clone shows its error, or "failed" when the error
        // is blank; any other clone shows its progress text when there is some.
        for (c in agent.clones.filter { it.status != "done" }) {
            Text(
                "Cloning ${c.name.ifBlank { c.repo }}" + (if (c.status == "error") ": ${c.error.ifBlank { "failed" }}"
                    else c.progress.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()),
                modifier = Modifier.padding(horizontal = 10.dp),
                color = if (c.status == "error") TurmaColors.criticalText else muted,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Repos the host's git sources offer and it does not have yet, with the source they come from.
        val have = agent.repos.map { it.name }.toSet() + agent.clones.map { it.repo }
        // Repos from the github entry carry a null source, and git-source repos carry their
        // source. Only available sources contribute. A repo is left out when its full name or the
        // part after its last slash is already present, so "team/tool" is dropped when the host
        // has "tool".
        val offers = (agent.github?.takeIf { it.available }?.repos.orEmpty().map { it.name to null } +
            agent.gitSources.filter { it.available }.flatMap { s -> s.repos.map { it.name to s.source } })
            .filter { (name, _) -> name !in have && name.substringAfterLast('/') !in have }
        // The picker appears only while the host is online and has at least one offer. Picking a
        // repo closes the menu and passes the name and source to onClone.
        if (agent.online && offers.isNotEmpty()) {
            // The open flag is tied to this spot in the composition, so it resets when the picker
            // disappears.
            var picking by remember { mutableStateOf(false) }
            Box(Modifier.padding(horizontal = 10.dp)) {
                GhostButton("Clone a repo…", { picking = true })
                DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                    for ((name, source) in offers) DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { picking = false; onClone(agent.key, name, source) },
                    )
                }
            }
        }
    }
}

/** The context window's fill as a thin bar with its percentage; nothing when it is unknown. */
@Composable
private fun ContextMeterBar(info: SessionInfo, modifier: Modifier = Modifier) {
    val pct = info.contextPct ?: return
    // Thresholds: 90 or more is critical, 75 to 89 is a warning, and anything lower uses the
    // primary colour.
    val color = when {
        pct >= 90 -> TurmaColors.critical
        pct >= 75 -> TurmaColors.warning
        else -> MaterialTheme.colorScheme.primary
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The bar is clamped to 0..100 while the label prints the raw value, so 120 shows a full
        // bar and "context 120%".
        LinearProgressIndicator(
            progress = { pct.coerceIn(0, 100) / 100f },
            modifier = Modifier.weight(1f).height(3.dp),
            color = color,
            drawStopIndicator = {},
        )
        Text("context $pct%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** The status line of a running session for its live state; a session with no pane yet is starting. */
internal fun liveStateLabel(state: LiveState, session: LiveSession?): String = when {
    // A missing live session outranks the state, except STOPPED, which still reads "stopped".
    session == null && state != LiveState.STOPPED -> "starting…"
    else -> when (state) {
        LiveState.WORKING -> "working"
        LiveState.IDLE -> "idle"
        LiveState.WAITING -> "waiting for you"
        LiveState.HOLDING -> "holding"
        LiveState.STOPPED -> "stopped"
    }
}

/** Why a session waits in the queue, from the hub's reason code; an unknown code shows as sent. */
internal fun queuedReasonText(reason: String): String = when (reason) {
    "" -> "waiting for a free slot"
    "capacity" -> "host at its session cap"
    "root" -> "a repos-root session is running"
    "offline" -> "host offline"
    else -> reason
}

/** How long a "Confirm" stays armed before it falls back to its first label. */
const val CONFIRM_WINDOW_MS = 4_000L

/** Disarms a confirmation: while [confirming], waits [CONFIRM_WINDOW_MS] and then calls [expire]. */
internal suspend fun confirmationTimeout(confirming: Boolean, expire: () -> Unit) {
    // Returns at once when not armed, so the effect restarted by disarming does nothing.
    if (!confirming) return
    // Runs inside the caller's LaunchedEffect. If confirming changes first, the effect is
    // cancelled during this delay and expire never runs.
    delay(CONFIRM_WINDOW_MS)
    expire()
}

/** Token counts for the tiles and cards: 950, 12.3k, 4.5M, 1.2B. */
internal fun fmtTokens(n: Long): String {
    // Divides by 1000 at most three times, so the largest unit is B and bigger counts stay in B,
    // e.g. 5,000,000,000,000 gives "5000B".
    var v = n.toDouble()
    var unit = -1
    // Steps up while the value would round to 1000 of its unit.
    while (v >= 999.95 && unit < 2) { v /= 1000; unit++ }
    // Counts below 999.95 are printed exactly, as are negative values, which never enter the loop;
    // for example, 950 gives "950".
    if (unit < 0) return n.toString()
    // Rounds to one decimal and drops a trailing ".0". 12,345 gives "12.3k"; 999,949 stays at
    // 999.949 and gives "999.9k"; 999,950 steps on to 0.99995 in M, which rounds to "1.0" and
    // becomes "1M".
    return String.format(Locale.US, "%.1f", v).removeSuffix(".0") + "kMB"[unit]
}
