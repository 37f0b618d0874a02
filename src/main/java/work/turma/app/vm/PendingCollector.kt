/*
 * Mirrors each pending model switch, or null, into state, then passes the same value to
 * armMemoExpiry.
 */
package work.turma.app.vm

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import work.turma.app.core.ModelSource

internal class PendingCollector(private val viewModel: ChatViewModel) : FlowCollector<ModelSource.Pending?> {
    override suspend fun emit(value: ModelSource.Pending?) {
        viewModel._state.update { it.copy(modelPending = value) }
        viewModel.armMemoExpiry(value)
    }
}
