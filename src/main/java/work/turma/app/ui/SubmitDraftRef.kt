/*
 * Wraps a ChatViewModel as a no-argument callback that calls submitDraft.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class SubmitDraftRef(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).submitDraft()
    }
}
