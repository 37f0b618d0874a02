package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateMap
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState
import work.turma.app.model.SessionInfo
import work.turma.app.vm.FleetViewModel

// Body of the lazy list item that renders one host section per agent.
internal class FleetItemContent(
    private val items: List<*>,
    private val orgColors: Map<*, *>,
    private val expandedHosts: SnapshotStateMap<String, Boolean>,
    private val vm: FleetViewModel,
    private val onOpenChat: (Any?, Any?) -> Unit,
    private val fleetDelegate: State<FleetState>,
    private val pendingDelegate: State<Map<*, *>>,
    private val spawnForDelegate: MutableState<*>,
    private val resumeForDelegate: MutableState<*>,
    private val pruneForDelegate: MutableState<*>,
    private val deleteRepoForDelegate: MutableState<*>,
    private val restartForDelegate: MutableState<*>,
    private val actionsForDelegate: MutableState<Pair<String, SessionInfo>>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bits 0x6 track the scope argument: 0x4 means changed, 0x2 unchanged. It is only compared
        // when the caller left these bits unset.
        if ((`$changed` and 0x6) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 means changed, 0x10 unchanged.
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Skips only when both arguments are marked unchanged, the other masked bits match, and
        // the composer permits skipping.
        if ((`$dirty` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // The start and end trace events share the same check, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws ClassCastException if the item at index is not an AgentInfo.
            val info = items[index] as AgentInfo
            // Every startReplaceGroup here has a matching endReplaceGroup. The remembered slots
            // are read in this fixed order, so reordering the blocks would hand one handler to
            // another's cast.
            `$composer`.startReplaceGroup(196010160)
            val orgColor = orgTintOf(info, orgColors, `$composer`, 0x0)
            // A non-positive server time means unknown; fall back to the device clock.
            val serverNowOrNull = fleetDelegate.value.now.takeIf { it > 0L }
            val nowMs = serverNowOrNull ?: System.currentTimeMillis()
            // A host with no entry in expandedHosts is shown expanded.
            val expanded = expandedHosts[info.key] ?: true
            val pendingAllLocal = pendingDelegate.value
            `$composer`.startReplaceGroup(-1379140272)
            // The toggle is rebuilt when info is a different instance, so it never flips the flag
            // of a host that has been replaced.
            val invalid = `$composer`.changedInstance(info)
            var remembered = `$composer`.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val expandedHostsCopy = expandedHosts
                val value = ExpandedToggle(expandedHostsCopy, info)
                `$composer`.updateRememberedValue(value)
                remembered = value
            }
            `$composer`.endReplaceGroup()
            val onToggleExpand = remembered as () -> Unit
            `$composer`.startReplaceGroup(-1379136787)
            val spawnForDelegateCopy = spawnForDelegate
            remembered = `$composer`.rememberedValue()
            // These handlers are created once. They hold the state objects rather than their
            // current values, so later writes still reach the live state.
            if (remembered === Composer.Empty) {
                remembered = SpawnHandler(spawnForDelegateCopy)
                `$composer`.updateRememberedValue(remembered)
            }
            `$composer`.endReplaceGroup()
            val onSpawn = remembered as (AgentInfo?, String?, String?) -> Unit
            `$composer`.startReplaceGroup(-1379133608)
            val resumeForDelegateCopy = resumeForDelegate
            remembered = `$composer`.rememberedValue()
            if (remembered === Composer.Empty) {
                remembered = ResumeHandler(resumeForDelegateCopy)
                `$composer`.updateRememberedValue(remembered)
            }
            `$composer`.endReplaceGroup()
            val onResume = remembered as (AgentInfo?, String?) -> Unit
            `$composer`.startReplaceGroup(-1379131113)
            val pruneForDelegateCopy = pruneForDelegate
            remembered = `$composer`.rememberedValue()
            if (remembered === Composer.Empty) {
                remembered = PruneHandler(pruneForDelegateCopy)
                `$composer`.updateRememberedValue(remembered)
            }
            `$composer`.endReplaceGroup()
            val onPruneAgent = remembered as (AgentInfo?, String?) -> Unit
            `$composer`.startReplaceGroup(-1379128484)
            val deleteRepoForDelegateCopy = deleteRepoForDelegate
            remembered = `$composer`.rememberedValue()
            if (remembered === Composer.Empty) {
                remembered = DeleteRepoHandler(deleteRepoForDelegateCopy)
                `$composer`.updateRememberedValue(remembered)
            }
            `$composer`.endReplaceGroup()
            val onDeleteRepo = remembered as (AgentInfo?, String?) -> Unit
            `$composer`.startReplaceGroup(-1379125813)
            val restartForDelegateCopy = restartForDelegate
            remembered = `$composer`.rememberedValue()
            if (remembered === Composer.Empty) {
                remembered = RestartHandler(restartForDelegateCopy)
                `$composer`.updateRememberedValue(remembered)
            }
            `$composer`.endReplaceGroup()
            val onSwiftRestart = remembered as (AgentInfo?) -> Unit
            `$composer`.startReplaceGroup(-1379123708)
            // Rebuilt whenever vm is a different instance, so actions never go to a ViewModel that
            // has been replaced.
            val invalidVm = `$composer`.changedInstance(vm)
            var remembered1 = `$composer`.rememberedValue()
            if (invalidVm || remembered1 === Composer.Empty) {
                val value = VmActionHandler(vm)
                `$composer`.updateRememberedValue(value)
                remembered1 = value
            }
            `$composer`.endReplaceGroup()
            val onAgentAction = remembered1 as (AgentInfo?, String?, String?) -> Unit
            // Passed straight through without remembering, so each recomposition uses the current
            // onOpenChat.
            val onOpenChatCopy = onOpenChat
            `$composer`.startReplaceGroup(-1379118893)
            val actionsForDelegateCopy = actionsForDelegate
            remembered1 = `$composer`.rememberedValue()
            if (remembered1 === Composer.Empty) {
                remembered1 = ActionsIconHandler(actionsForDelegateCopy)
                `$composer`.updateRememberedValue(remembered1)
            }
            `$composer`.endReplaceGroup()
            val onShowDetail = remembered1 as (String, SessionInfo) -> Unit
            `$composer`.startReplaceGroup(-1379116336)
            val vmCopy = vm
            val invalidChat = `$composer`.changedInstance(vmCopy)
            remembered1 = `$composer`.rememberedValue()
            // Like the action handler, this is recreated whenever vm changes.
            if (invalidChat || remembered1 === Composer.Empty) {
                remembered1 = ChatHandler(vmCopy)
                `$composer`.updateRememberedValue(remembered1)
            }
            `$composer`.endReplaceGroup()
            val onChat = remembered1 as (AgentInfo?, SessionInfo?) -> Unit
            HostSection(
                host = info,
                orgColor = orgColor,
                nowMs = nowMs,
                expanded = expanded,
                pendingAll = pendingAllLocal,
                onToggleExpand = onToggleExpand,
                onSpawn = onSpawn,
                onResume = onResume,
                onPrune = onPruneAgent,
                onDeleteRepo = onDeleteRepo,
                onSwiftRestart = onSwiftRestart,
                onAgentAction = onAgentAction,
                onOpenChat = onOpenChatCopy,
                onShowDetail = onShowDetail,
                onChat = onChat,
                `$composer` = `$composer`,
                `$changed` = 920125440,
                `$changed1` = 3078
            )
            // Closes the group opened before orgTintOf, after HostSection has been emitted inside
            // it.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }
}
