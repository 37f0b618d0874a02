/*
 * Draws the queued-session card for the list item at a given index in a lazy list. The card is
 * tinted by its host and runs a view-model action.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import work.turma.app.vm.FleetViewModel

internal class QueuedSessionItemContent(
    private val items: List<FlatSession>,
    private val now: Long,
    private val hostTint: Map<String, Color>,
    private val vm: FleetViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // tint is null when hostTint has no entry for the host. The remembered action is rebuilt
        // only when vm or item changes.
        QueuedSessionCard(
            fs = item,
            now = now,
            tint = hostTint[item.host],
            onAction = remember(vm, item) { { queueSessionAction(vm, item) } },
        )
    }
}
