/*
 * Wraps a ChatViewModel as a no-argument callback that calls stop.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class StopRef(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).stop()
    }
}
