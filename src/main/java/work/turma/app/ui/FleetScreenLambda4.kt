package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.FleetState
import work.turma.app.vm.FleetViewModel

// Pass-through helper for FleetScreen
class FleetScreenLambda4(
    val agents: List<AgentInfo>,
    val retired: List<AgentInfo>,
    val fleet: androidx.compose.runtime.State<FleetState>,
    val expanded: kotlin.collections.Map<kotlin.Pair<kotlin.String, kotlin.String>, kotlin.Boolean>,
    val expandedHosts: androidx.compose.runtime.snapshots.SnapshotStateMap<kotlin.String, kotlin.Boolean>,
    val vm: FleetViewModel,
    val content: Function2<*, *, *>,
    val refreshing: androidx.compose.runtime.State<kotlin.Boolean>,
    val spawnFor: MutableState<Triple<String, String, Boolean>?>,
    val resumeFor: MutableState<Pair<String, RepoInfo>?>,
    val pruneFor: MutableState<Pair<String, String>?>,
    val deleteRepoFor: androidx.compose.runtime.MutableState<kotlin.Pair<kotlin.String, kotlin.String>?>,
    val restartFor: androidx.compose.runtime.MutableState<kotlin.String?>,
    val killFor: androidx.compose.runtime.MutableState<kotlin.Triple<kotlin.String?, kotlin.String?, kotlin.String?>>,
) : Function1<LazyListScope, Unit> {
    /**
     * Runs as the lazy list builder, so the LazyListScope goes last. agents and retired, and
     * pruneFor and deleteRepoFor, share types, so reordering them compiles unnoticed. State
     * holders are passed whole, not their values, so readers see the value at read time, not at
     * construction.
     */
    override operator fun invoke(p1: LazyListScope) {
        fleetScreenComposable4(
            agents,
            retired,
            fleet,
            expanded,
            expandedHosts,
            vm,
            content,
            refreshing,
            spawnFor,
            resumeFor,
            pruneFor,
            deleteRepoFor,
            restartFor,
            killFor,
            p1,
        )
    }
}
