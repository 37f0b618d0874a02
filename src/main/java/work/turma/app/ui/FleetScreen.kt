package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import work.turma.app.core.Runtime
import work.turma.app.core.ModelSource
import work.turma.app.core.bareKey
import work.turma.app.core.orgColorMap
import work.turma.app.core.scopedAgents
import work.turma.app.core.scopedRetired
import work.turma.app.core.siteKeyOf
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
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
    // These flows are collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen stops reading them.
    val fleet by vm.fleet.collectAsStateWithLifecycle()
    val orgFilter by vm.orgFilter.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    val spawnAtt by vm.spawnAtt.collectAsStateWithLifecycle()

    // Narrow the shared fleet state to the rendered (org-filtered) view.
    val scopedAgentList = remember(fleet.agents, orgFilter) { scopedAgents(fleet.agents, orgFilter) }
    // Retired usage is scoped against the live agent list too, so a change to any of the three
    // inputs recomputes it.
    val retiredAgents = remember(fleet.retiredUsage, fleet.agents, orgFilter) {
        scopedRetired(fleet.retiredUsage, fleet.agents, orgFilter)
    }
    // Colours are keyed by each agent's site key and ignore the org filter, so an org keeps its
    // colour when the filter changes.
    val orgColors = remember(fleet.agents, fleet.orgColors) {
        orgColorMap(fleet.agents.map { it.siteKeyOf() }, fleet.orgColors)
    }

    val snackbar = remember { SnackbarHostState() }
    // Start the view model once.
    LaunchedEffect(Unit) { vm.start() }
    // Surface view-model messages in the snackbar.
    LaunchedEffect(Unit) {
        // This runs for as long as the screen is composed. Each showSnackbar call suspends until
        // that snackbar is dismissed, so later messages wait and appear one at a time in order.
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    // Collapse flags live only while this screen is composed; they are remembered, not saved, so
    // leaving the screen or recreating it expands every group again.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }

    // Dialog/sheet state.
    var spawnRepo by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // Each dialog below is shown while its state is non-null, and every confirm or dismiss path
    // sets it back to null.
    var resumeTarget by remember { mutableStateOf<Pair<String, RepoInfo>?>(null) }
    var sessionMenu by remember { mutableStateOf<Pair<String, SessionInfo>?>(null) }
    var pruneTarget by remember { mutableStateOf<Pair<String, String>?>(null) } // host, repo
    var confirmDelete by remember { mutableStateOf<Pair<String, String>?>(null) } // host, repo
    var confirmRestart by remember { mutableStateOf<String?>(null) } // host key

    Box(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The refresh button is disabled while a refresh is running, so taps cannot start
            // overlapping refreshes.
            ScreenHeader(
                "Dashboard",
                actions = {
                    HeaderIconButton(
                        onClick = { vm.refresh() },
                        enabled = !refreshing,
                    ) { RefreshGlyph(refreshing = refreshing) }
                },
            )
            UpdateBanner()
            OldAppBanner()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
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
        // The snackbar host is declared after the column inside the same Box, so it draws over the
        // list, pinned to the bottom.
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
        // Runtime options for the new session come from the chosen host's agent entry in the
        // current fleet state.
        val spawnDsh = Runtime.hostDsh(fleet.agents, host)
        val spawnQwen = Runtime.hostQwen(fleet.agents, host)
        // Uploads are offered only when this host's agent entry reports a positive upload limit; a
        // missing entry or a null limit counts as 0 and hides them.
        val spawnHasUpload =
            (fleet.agents.firstOrNull { it.key == host }?.uploadMaxBytes ?: 0L) > 0L
        // Spawn attachments are keyed by host and repo joined with "::", so host "a" with repo "b"
        // reads "a::b"; a key with no entry gives an empty list.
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
                    onOpenChat(host, sessionChatId(session.branch, host, num))
                    // The sheet closes only when a review chat was opened; with no PR number the
                    // tap does nothing and the sheet stays up.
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
        )
    }

    // The pair holds host, then repo, as set through onPrune.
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

    // The pair holds host, then repo, as set through onDelete.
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
