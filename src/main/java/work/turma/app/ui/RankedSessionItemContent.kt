/*
 * Renders one ranked session card per lazy-list index. The index selects a RankedSession, whose
 * flat session supplies the host, session id and tint. Each card action is routed either to the
 * view model or to the caller's onSelect.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import work.turma.app.core.eligibleMoveTargets
import work.turma.app.vm.FleetViewModel

internal class RankedSessionItemContent(
    private val items: List<RankedSession>,
    private val now: Long,
    private val hostTint: Map<String, Color>,
    private val selectedKey: String?,
    private val vm: FleetViewModel,
    private val onSelect: (String, String) -> Unit,
    private val fleet: State<work.turma.app.model.FleetState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val s = item.flat
        // Reading fleet.value during composition makes this item recompose when the fleet changes,
        // so move targets track the current agents. Selection matches host/sessionId, for example
        // host "a" with session "s1" matches "a/s1". Prioritize always sets true by item.key.
        SessionListCard(
            s, now, hostTint[s.host],
            selected = selectedKey == "${s.host}/${s.session.id}",
            moveTargets = eligibleMoveTargets(fleet.value.agents, s.host, s.session),
            onPrioritize = { vm.setPrioritizedSession(item.key, true) },
            onRename = { vm.setSessionLabel(s.host, s.session.id, it) },
            onMove = { newHost -> vm.migrateSession(s, newHost) },
            onOpen = { onSelect(s.host, s.session.id) },
            onKill = KillRankedSessionAction(vm, item),
            onSummary = SetRankedSummaryAction(vm, item),
        )
    }
}
