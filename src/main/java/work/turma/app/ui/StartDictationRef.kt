/*
 * Wraps a ChatViewModel as a no-argument callback that calls startDictation.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class StartDictationRef(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).startDictation()
    }
}
