package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import kotlin.jvm.functions.Function2
import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.vm.FleetViewModel

// Composable lambda for 'FleetScreen'
class HostSectionContent(
    val agent: AgentInfo,
    val color: Color?,
    val now: Long,
    val expanded: Boolean,
    val pending: Map<String, FleetViewModel.SessPending>,
    val onToggle: () -> Unit,
    val onComposeSpawn: (String, String, Boolean) -> Unit,
    val onResume: (String, RepoInfo) -> Unit,
    val onPrune: (String, String) -> Unit,
    val onDeleteRepo: (String, String) -> Unit,
    val onRestart: (String) -> Unit,
    val onClone: (String, String, String?) -> Unit,
    val onOpenSession: (String, String) -> Unit,
    val onSessionActions: (String, SessionInfo) -> Unit,
    val onCancelQueued: (String, SessionInfo) -> Unit,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Forwards the captured values in fixed order, run in the Composer with the Int. Several
        // parameters share a function type, so swapping two compiles silently but wires the wrong
        // slot. Keep this list in step with HostSection.
        composeWith(p1, p2) { HostSection(
            agent,
            color,
            now,
            expanded,
            pending,
            onToggle,
            onComposeSpawn,
            onResume,
            onPrune,
            onDeleteRepo,
            onRestart,
            onClone,
            onOpenSession,
            onSessionActions,
            onCancelQueued,
        ) }
    }
}
