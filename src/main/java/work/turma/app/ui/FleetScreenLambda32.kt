package work.turma.app.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import work.turma.app.model.RepoDeleteInfo
import work.turma.app.model.RepoInfo

// Composable lambda for 'FleetScreen'
class FleetScreenLambda32(
    val info: RepoInfo,
    val items: List<*>,
    val accent: Long,
    val muted: Long,
    val title: String,
    val expanded: kotlin.collections.Map<kotlin.Pair<kotlin.String, kotlin.String>, kotlin.Boolean>,
    val onRefresh: () -> Unit,
    val onRestart: () -> Unit,
    val onPrune: () -> Unit,
    val canDelete: kotlin.Boolean,
    val canRestart: kotlin.Boolean,
    val deleteInfo: RepoDeleteInfo?,
    val onDelete: () -> Unit,
    val onResume: Function1<*, *>,
    val onSpawn: Function1<*, *>,
    val onKill: Function1<*, *>,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Argument order must match fleetScreenComposable32 exactly. accent and muted are both
        // Long, the four callbacks are all () -> Unit, and onResume, onSpawn and onKill share one
        // type. A swap among any of these still compiles.
        fleetScreenComposable32(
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
            changed,
            changedExtra,
            p1,
            p2,
        )
    }
}
