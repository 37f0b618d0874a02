/*
 * Chooses the message shown when the fleet list has no rows and renders it in the
 * on-surface-variant colour.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState

// Composable empty-state text in the lazy fleet list for FleetScreen
internal class FleetScreenEmptyText(
    val retired: List<AgentInfo>,
    val fleet: FleetState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Branches are checked in order: agents present means the org filter hid them, even while
        // loading; loading beats any error; then error, then retired wording, where one retired
        // host reads "a host that has".
        val message = when {
            fleet.agents.isNotEmpty() -> "No hosts report the selected orgs. Change the org filter (or pick “All orgs”) in the header."
            fleet.loading -> "Loading fleet…"
            else -> fleet.error
                ?: if (retired.isNotEmpty()) "No hosts are reporting. The tokens above were spent by " + (if (retired.size == 1) "a host that has" else "hosts that have") + " since been removed."
                else "No hosts reporting."
        }
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
