package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import work.turma.app.core.eligibleMoveTargets
import work.turma.app.vm.FleetViewModel

/**
 * Lazy-list row for a ranked session, always shown with its host.
 */
private class SessionRowContent(
    private val items: List<RankedSession>,
    private val hostTint: Map<String, Color>,
    private val selectedKey: String?,
    private val now: Long,
    private val vm: FleetViewModel,
    private val onSelect: (String, String) -> Unit,
    private val fleetState: State<*>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val fs = item.flat
        // The row is selected when selectedKey equals "host/sessionId". Move targets are
        // recomputed from the fleet in fleetState on every recomposition. Callbacks are remembered
        // per vm and item, or per onSelect and item. MigrateRankedSessionAction is only built when a
        // target is chosen.
        SessionListCard(
            s = fs,
            now = now,
            tint = hostTint[fs.host],
            selected = selectedKey == "${fs.host}/${fs.session.id}",
            moveTargets = eligibleMoveTargets(fleetOf(fleetState).agents, fs.host, fs.session),
            onPrioritize = remember(vm, item) { { vm.setPrioritizedSession(item.key, true) } },
            onRename = remember(vm, item) { { label -> vm.setSessionLabel(fs.host, fs.session.id, label) } },
            onKill = remember(vm, item) { KillRankedSessionAction(vm, item) },
            onMove = remember(vm, item) { { target -> MigrateRankedSessionAction(vm, item).invoke(target) } },
            onSummary = remember(vm, item) { SetRankedSummaryAction(vm, item) },
            onOpen = remember(onSelect, item) { SelectRankedSessionAction(onSelect, item) },
        )
    }
}
