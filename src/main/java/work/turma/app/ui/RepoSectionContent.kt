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
    val list: List<SessionInfo>,
    val now: Long,
    val since: Long,
    val owner: String,
    val pendingByKey: Map<String, FleetViewModel.SessPending>,
    val onRepoClick: () -> Unit,
    val onResume: () -> Unit,
    val onPrune: () -> Unit,
    val pruneAllowed: Boolean,
    val deletable: Boolean,
    val deleteInfo: RepoDeleteInfo?,
    val onDelete: () -> Unit,
    val onSessionClick: (SessionInfo) -> Unit,
    val onSessionAction: (SessionInfo) -> Unit,
    val onSessionDismiss: (SessionInfo) -> Unit,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Argument order must match RepoSection exactly. now and since are both Long, the four
        // callbacks are all () -> Unit, and onSessionClick, onSessionAction and onSessionDismiss
        // share one type. A swap among any of these still compiles.
        composeWith(p1, p2) { RepoSection(
            info,
            list,
            now,
            since,
            owner,
            pendingByKey,
            onRepoClick,
            onResume,
            onPrune,
            pruneAllowed,
            deletable,
            deleteInfo,
            onDelete,
            onSessionClick,
            onSessionAction,
            onSessionDismiss,
        ) }
    }
}
