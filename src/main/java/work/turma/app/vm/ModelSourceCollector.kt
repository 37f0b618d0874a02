/*
 * Copies each emitted model-source string into the view model's state, replacing the previous
 * value.
 */
package work.turma.app.vm

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ModelSourceCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(modelSource = value) }
    }
}
