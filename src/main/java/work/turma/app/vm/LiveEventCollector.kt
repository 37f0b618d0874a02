package work.turma.app.vm

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import work.turma.app.core.mergeTail
import work.turma.app.net.LiveEvent

/** Live events -> state. Every frame except a disconnect bumps the last-frame clock. */
internal class LiveEventCollector(private val viewModel: ChatViewModel) : FlowCollector<LiveEvent> {
    override suspend fun emit(event: LiveEvent) {
        if (event !is LiveEvent.Connected || event.up) viewModel.lastFrameAt = viewModel.now()
        // update can rerun this lambda on contention, so the flag writes inside must stay
        // repeatable.
        viewModel._state.update {
            when (event) {
                is LiveEvent.Watch -> { viewModel.liveArmed = event.armed; it }
                is LiveEvent.Tail -> {
                    // Only a non-seed tail arms live; a seed tail leaves the flag alone.
                    if (!event.seed) viewModel.liveArmed = true
                    // An empty tail keeps state untouched, including any in-progress live text.
                    if (event.entries.isEmpty()) it
                    else it.copy(entries = mergeTail(it.entries, event.entries), liveText = "")
                }
                is LiveEvent.Turn -> {
                    viewModel.liveArmed = true
                    it.copy(liveText = event.text, liveStatus = event.status,
                        // A turn without agents falls back to its status roster.
                        liveAgents = event.agents.ifEmpty { event.status?.agents.orEmpty() })
                }
                // A drop clears the live status and roster; a connect only sets the flag.
                is LiveEvent.Connected -> {
                    // A connect never re-arms; only watch, turn or non-seed tail events do.
                    if (!event.up) viewModel.liveArmed = false
                    if (event.up) it.copy(liveConnected = true)
                    else it.copy(liveStatus = null, liveAgents = emptyList(), liveConnected = false)
                }
            }
        }
    }
}
