/*
 * Builds the card for one ranked session in a lazy list, taking the session by index and wiring
 * its actions to the view model. Each Content call derives the host tint, the selection flag and
 * the move targets from the shared inputs, then hands bound callbacks to SessionListCard.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import work.turma.app.core.eligibleMoveTargets
import work.turma.app.model.FleetState
import work.turma.app.vm.FleetViewModel

private class SessionItemContent(
    private val items: List<RankedSession>,
    private val now: Long,
    private val hostTint: Map<String, Color>,
    private val selectedKey: String?,
    private val vm: FleetViewModel,
    private val onSelect: (String, String) -> Unit,
    private val fleet: State<FleetState>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val r = items[index]
        val f = r.flat
        // A host with no entry in hostTint gives a null tint.
        val color = hostTint[r.flat.host]
        // Selection compares a "host/id" key, so host "a" with id "7" matches selectedKey "a/7"; a
        // null selectedKey never matches.
        val selected = selectedKey == (r.flat.host + "/" + r.flat.session.id)
        // Reading fleet.value during composition makes this item recompose when the fleet state
        // changes.
        val hosts = eligibleMoveTargets(fleet.value.agents, r.flat.host, r.flat.session)
        // The action objects are remembered per view model and session, so the card keeps the same
        // callback instances until either changes.
        val onKill = remember(vm, r) { KillRankedSessionAction(vm, r) }
        val onSummary = remember(vm, r) { SetRankedSummaryAction(vm, r) }
        val onMigrate = remember(vm, r) { MigrateRankedSessionAction(vm, r) }
        val onSelectCard = remember(onSelect, r) { SelectRankedSessionAction(onSelect, r) }
        SessionListCard(
            s = f,
            now = now,
            tint = color,
            selected = selected,
            moveTargets = hosts,
            onPrioritize = { vm.setPrioritizedSession(r.key, true) },
            onRename = { vm.setSessionLabel(f.host, f.session.id, it) },
            onKill = onKill,
            onSummary = onSummary,
            onMove = onMigrate,
            onOpen = onSelectCard,
        )
    }
}
