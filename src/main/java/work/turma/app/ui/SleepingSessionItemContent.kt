/*
 * Draws a session card for one entry of a lazy list of RankedSession items. It passes the
 * flattened session, host tint and selection state to SessionListCard, and binds rename, move,
 * prioritize, kill and summary to the view model.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import work.turma.app.core.eligibleMoveTargets
import work.turma.app.model.FleetState
import work.turma.app.vm.FleetViewModel

internal class SleepingSessionItemContent(
    private val items: List<RankedSession>,
    private val now: Long,
    private val hostTint: Map<String, Color>,
    private val selectedKey: String?,
    private val vm: FleetViewModel,
    private val onSelect: (String, String) -> Unit,
    private val fleet: State<FleetState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val s = item.flat
        // Prioritizing flags the ranked item's key rather than the host/id pair. Kill and summary
        // use action objects built from the same item, while opening only reports the host and
        // session id to onSelect.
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
