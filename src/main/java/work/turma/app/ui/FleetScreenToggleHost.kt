/*
 * Flips one host's expanded flag in the shared map, keyed by the agent's key.
 */
package work.turma.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import work.turma.app.model.AgentInfo

// Host expansion toggle for FleetScreen; hosts start expanded
internal class FleetScreenToggleHost(
    val expandedHosts: androidx.compose.runtime.snapshots.SnapshotStateMap<kotlin.String, kotlin.Boolean>,
    val agent: AgentInfo,
) : Function0<Unit> {
    override operator fun invoke() {
        // A missing entry counts as expanded, so the first toggle stores false and collapses the
        // host.
        expandedHosts.put(
            key = agent.key,
            value = !(expandedHosts.get(agent.key) ?: true),
        )
    }
}
