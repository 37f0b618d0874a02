/*
 * Supplies a lazy-list item's caption for an empty chart, choosing one of three messages from the
 * ordered series, fleet state and org filter.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import work.turma.app.model.FleetState

/** UsageScreen item body — the empty-state caption text (props captured as fields). */
internal class UsageEmptyText(
    private val ordered: List<UsageSeries>,
    private val fleet: State<FleetState>,
    private val org: State<Set<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Checks run in order: a non-empty ordered list means series exist but are all hidden;
        // else non-empty fleet agents plus a non-empty org filter point at the filter; else
        // nothing was recorded.
        Text(
            if (ordered.isNotEmpty())
                "All series are toggled off — tap the legend to bring one back."
            else if (fleetState(this@UsageEmptyText.fleet).agents.isNotEmpty() && orgFilter(org).isNotEmpty())
                "No usage reported for the selected orgs. Change the org filter (or pick “All orgs”) in the header."
            else "No usage recorded yet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
