/*
 * Renders the fleet summary tiles from the live and retired agent lists, building the summary with
 * fleetSummary.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import work.turma.app.core.fleetSummary
import work.turma.app.model.AgentInfo

// Fleet summary tiles item for FleetScreen
internal class FleetScreenTiles(
    val agents: List<AgentInfo>,
    val retired: List<AgentInfo>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember compares both keys by equality, so fleetSummary reruns only when either list
        // changes.
        val summary = remember(agents, retired) { fleetSummary(agents, retired) }
        FleetTiles(summary)
    }
}
