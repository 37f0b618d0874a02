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
    val expanded: kotlin.collections.Map<kotlin.String, kotlin.Int>,
    val expandedHosts: androidx.compose.runtime.snapshots.SnapshotStateMap<kotlin.String, kotlin.Boolean>,
    val vm: FleetViewModel,
    val content: (String, String) -> Unit,
    val refreshing: androidx.compose.runtime.State<Map<String, FleetViewModel.SessPending>>,
    val spawnFor: MutableState<Triple<String, String, Boolean>?>,
    val resumeFor: MutableState<Pair<String, RepoInfo>?>,
    val pruneFor: MutableState<Pair<String, String>?>,
    val deleteRepoFor: androidx.compose.runtime.MutableState<kotlin.Pair<kotlin.String, kotlin.String>?>,
    val restartFor: androidx.compose.runtime.MutableState<kotlin.String?>,
    val killFor: androidx.compose.runtime.MutableState<Pair<String, SessionInfo>?>,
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
            expanded,
            expandedHosts,
            refreshing.value,
            vm,
            content,
            { spawnFor.value = it },
            { resumeFor.value = it },
            { killFor.value = it },
            { pruneFor.value = it },
            { deleteRepoFor.value = it },
            { restartFor.value = it },
        )
    }
}
