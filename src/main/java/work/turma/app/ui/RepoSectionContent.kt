package work.turma.app.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import work.turma.app.model.RepoDeleteInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.vm.FleetViewModel

// Composable lambda for 'FleetScreen'
class RepoSectionContent(
    val info: RepoInfo,
    val items: List<SessionInfo>,
    val accent: Long,
    val muted: Long,
    val title: String,
    val expanded: kotlin.collections.Map<kotlin.String, FleetViewModel.SessPending>,
    val onRefresh: () -> Unit,
    val onRestart: () -> Unit,
    val onPrune: () -> Unit,
    val canDelete: kotlin.Boolean,
    val canRestart: kotlin.Boolean,
    val deleteInfo: RepoDeleteInfo?,
    val onDelete: () -> Unit,
    val onResume: (SessionInfo) -> Unit,
    val onSpawn: (SessionInfo) -> Unit,
    val onKill: (SessionInfo) -> Unit,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Argument order must match RepoSection exactly. accent and muted are both Long, the four
        // callbacks are all () -> Unit, and onResume, onSpawn and onKill share one type. A swap
        // among any of these still compiles.
        composeWith(p1, p2) { RepoSection(
            info,
            items,
            accent,
            muted,
            title,
            expanded,
            onRefresh,
            onRestart,
            onPrune,
            canDelete,
            canRestart,
            deleteInfo,
            onDelete,
            onResume,
            onSpawn,
            onKill,
        ) }
    }
}
