/*
 * Wraps a ChatViewModel as a string callback that passes each value to setModelSource.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class SetModelSourceRef(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setModelSource(p1)
    }
}
