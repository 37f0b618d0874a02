/*
 * Wraps a ChatViewModel as a no-argument callback that calls stopDictation.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class StopDictationRef(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).stopDictation()
    }
}
