package work.turma.app.vm

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import work.turma.app.core.ModelSource
import work.turma.app.core.mergeTail
import work.turma.app.model.FleetState

internal class FleetCollector(private val viewModel: ChatViewModel) : FlowCollector<FleetState> {
    override suspend fun emit(value: FleetState) {
        val agent = value.agents.firstOrNull { it.key == viewModel.host }
        val session = agent?.sessions?.firstOrNull { it.id == viewModel.sessionId }
        // Reap the switch memo on the fleet tick.
        val req = viewModel.modelSwitch.value
        // Settle against the matched session, which is null when this host or session is absent
        // from the fleet.
        val settled = ModelSource.settle(req, session, System.currentTimeMillis())
        viewModel.modelSwitch.value = settled
        viewModel._state.apply { update { it.fromFleet(agent, session, viewModel.host) } }
        val tail = session?.session?.tail
        // A missing or empty tail skips the merge, leaving entries as they were.
        if (tail != null && tail.isNotEmpty()) {
            viewModel._state.apply { update { s -> s.copy(entries = mergeTail(s.entries, tail)) } }
        }
    }
}
