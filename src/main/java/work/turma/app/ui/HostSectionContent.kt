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
    val info: AgentInfo,
    val color: Color?,
    val bits: Long,
    val expanded: Boolean,
    val extras: kotlin.collections.Map<kotlin.String, FleetViewModel.SessPending>,
    val onToggle: () -> Unit,
    val icon: (String, String, Boolean) -> Unit,
    val label: (String, RepoInfo) -> Unit,
    val detail: (String, String) -> Unit,
    val trailing: (String, String) -> Unit,
    val onAction: (String) -> Unit,
    val content: (String, String, String?) -> Unit,
    val footer: (String, String) -> Unit,
    val actions: (String, SessionInfo) -> Unit,
    val badge: (String, SessionInfo) -> Unit,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Forwards the captured values in fixed order, run in the Composer with the Int. Several
        // parameters share a function type, so swapping two compiles silently but wires the wrong
        // slot. Keep this list in step with HostSection.
        composeWith(p1, p2) { HostSection(
            info,
            color,
            bits,
            expanded,
            extras,
            onToggle,
            icon,
            label,
            detail,
            trailing,
            onAction,
            content,
            footer,
            actions,
            badge,
        ) }
    }
}
