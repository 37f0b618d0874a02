package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.scopedAgents
import work.turma.app.model.FleetState
import work.turma.app.model.LimitsInfo

/** The usage tab: the shared fleet snapshot, the stored org filter, and the account limits of the hosts in scope. */
class UsageViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as TurmaApplication).container

    /** The shared fleet snapshot. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** The stored org/group filter (empty = all orgs). */
    val orgFilter: StateFlow<Set<String>> get() = container.org.stored

    /** The Claude account [limits] to show: the latest snapshot a host in scope reported, null when none did. */
    data class UsageUi(val limits: LimitsInfo? = null)

    val ui: StateFlow<UsageUi> = combine(fleet, orgFilter, ::uiOf)
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiOf(fleet.value, orgFilter.value))

    /** Start the shared fleet poller. */
    fun start() = container.fleet.start()

    private fun uiOf(fleet: FleetState, org: Set<String>) =
        UsageUi(scopedAgents(fleet.agents, org).mapNotNull { it.limits }.maxByOrNull { it.capturedAt })
}
