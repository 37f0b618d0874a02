package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.functions.Function1
import work.turma.app.model.AgentInfo
import work.turma.app.model.SessionInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.FleetState
import work.turma.app.vm.FleetViewModel

// Pass-through helper for FleetScreen
class FleetListContent(
    val agents: List<AgentInfo>,
    val retired: List<AgentInfo>,
    val fleet: androidx.compose.runtime.State<FleetState>,
    val orgColors: Map<String, Int>,
    val collapsed: SnapshotStateMap<String, Boolean>,
    val vm: FleetViewModel,
    val onOpenChat: (String, String) -> Unit,
    val pending: State<Map<String, FleetViewModel.SessPending>>,
    val spawnFor: MutableState<Triple<String, String, Boolean>?>,
    val resumeFor: MutableState<Pair<String, RepoInfo>?>,
    val pruneFor: MutableState<Pair<String, String>?>,
    val deleteRepoFor: androidx.compose.runtime.MutableState<kotlin.Pair<kotlin.String, kotlin.String>?>,
    val restartFor: androidx.compose.runtime.MutableState<kotlin.String?>,
    val sessionMenuFor: MutableState<Pair<String, SessionInfo>?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Runs as the lazy list builder, on the LazyListScope. agents and retired, and
     * pruneFor and deleteRepoFor, share types, so reordering them compiles unnoticed. State
     * holders are passed whole, not their values, so readers see the value at read time, not at
     * construction.
     */
    override operator fun invoke(p1: LazyListScope) {
        p1.fleetListContent(
            fleet.value,
            agents,
            retired,
            orgColors,
            collapsed,
            pending.value,
            vm,
            onOpenChat,
            { spawnFor.value = it },
            { resumeFor.value = it },
            { sessionMenuFor.value = it },
            { pruneFor.value = it },
            { deleteRepoFor.value = it },
            { restartFor.value = it },
        )
    }
}
