package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import work.turma.app.model.AgentInfo

// Composable lambda for 'FleetScreen'
class FleetScreenLambda2(
    val info: AgentInfo,
    val color: Color?,
    val bits: Long,
    val expanded: Boolean,
    val extras: kotlin.collections.Map<kotlin.String, AgentInfo>,
    val onToggle: () -> Unit,
    val icon: Function3<*, *, *, *>,
    val label: Function2<*, *, *>,
    val detail: Function2<*, *, *>,
    val trailing: Function2<*, *, *>,
    val onAction: Function1<*, *>,
    val content: Function3<*, *, *, *>,
    val footer: Function2<*, *, *>,
    val actions: Function2<*, *, *>,
    val badge: Function2<*, *, *>,
    val changed: Int,
    val changedExtra: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Forwards the captured values in fixed order, with the Composer and Int last. Six
        // parameters share the type Function2<*, *, *>, so swapping two compiles silently but
        // wires the wrong slot. Keep this list in step with fleetScreenComposable2.
        fleetScreenComposable2(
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
            changed,
            changedExtra,
            p1,
            p2,
        )
    }
}
