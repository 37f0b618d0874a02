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
        // Settle against the matched session, which is null when this host or session is absent
        // from the fleet.
        viewModel.modelSwitch.value = ModelSource.settle(viewModel.modelSwitch.value, session, System.currentTimeMillis())
        viewModel._state.update { it.fromFleet(agent, session, viewModel.host) }
        val tail = session?.session?.tail
        // A missing or empty tail skips the merge, leaving entries as they were.
        if (tail != null && tail.isNotEmpty()) {
            viewModel._state.update { s -> s.copy(entries = mergeTail(s.entries, tail)) }
        }
    }
}
