/*
 * Renders one agent's host section for a lazy list item, picking the agent by index and passing
 * HostSection its tint, clock, expansion flag, pending map and callbacks. The fleet and pending
 * values are read from State delegates during composition, so changes to them recompose the item.
 * Expansion comes from the shared expandedHosts map, keyed by each agent's key. Each action
 * callback wraps either one MutableState delegate or the view model, and is remembered so it is
 * not rebuilt on every recomposition.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.vm.FleetViewModel

// Body of the lazy list item that renders one host section per agent.
internal class FleetItemContent(
    private val items: List<AgentInfo>,
    private val orgColors: Map<String, Int>,
    private val expandedHosts: SnapshotStateMap<String, Boolean>,
    private val vm: FleetViewModel,
    private val onOpenChat: (String, String) -> Unit,
    private val fleetDelegate: State<FleetState>,
    private val pendingDelegate: State<Map<String, FleetViewModel.SessPending>>,
    private val spawnForDelegate: MutableState<Triple<String, String, Boolean>?>,
    private val resumeForDelegate: MutableState<Pair<String, RepoInfo>?>,
    private val pruneForDelegate: MutableState<Pair<String, String>?>,
    private val deleteRepoForDelegate: MutableState<Pair<String, String>?>,
    private val restartForDelegate: MutableState<String?>,
    private val actionsForDelegate: MutableState<Pair<String, SessionInfo>?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws.
        val info = items[index]
        val orgColor = orgTintOf(info, orgColors)
        // A non-positive server time means unknown; fall back to the device clock.
        val serverNowOrNull = fleetDelegate.value.now.takeIf { it > 0L }
        // Example: a server time of 0 falls back to System.currentTimeMillis(), while a server
        // time of 5000 is used as is.
        val nowMs = serverNowOrNull ?: System.currentTimeMillis()
        // A host with no entry in the map counts as expanded, so hosts start open.
        val expanded = expandedHosts[info.key] ?: true
        val pendingAllLocal = pendingDelegate.value
        // The toggle is rebuilt when info changes, so it never flips the flag of a host that has
        // been replaced.
        val onToggleExpand = remember(info) { FleetScreenToggleHost(expandedHosts, info) }
        // These are remembered without keys, so they keep the delegates seen on this item's first
        // composition even if a later FleetItemContent passes different ones.
        val onSpawn = remember { FleetScreenSpawnAction(spawnForDelegate) }
        val onResume = remember { FleetScreenResumeAction(resumeForDelegate) }
        val onPruneAgent = remember { FleetScreenPruneAction(pruneForDelegate) }
        val onDeleteRepo = remember { FleetScreenDeleteRepoAction(deleteRepoForDelegate) }
        val onSwiftRestart = remember { FleetScreenRestartAction(restartForDelegate) }
        // Keyed on vm, so a new view model yields new callbacks here and for onChat.
        val onAgentAction = remember(vm) { FleetScreenCloneAction(vm) }
        val onOpenChatCopy = onOpenChat
        val onShowDetail = remember { ActionsIconHandler(actionsForDelegate) }
        val onChat = remember(vm) { FleetScreenKillAction(vm) }
        HostSection(
            agent = info,
            color = orgColor,
            now = nowMs,
            expanded = expanded,
            pending = pendingAllLocal,
            onToggle = onToggleExpand,
            onComposeSpawn = onSpawn,
            onResume = onResume,
            onPrune = onPruneAgent,
            onDeleteRepo = onDeleteRepo,
            onRestart = onSwiftRestart,
            onClone = onAgentAction,
            onOpenSession = onOpenChatCopy,
            onSessionActions = onShowDetail,
            onCancelQueued = onChat,
        )
    }
}
