/*
 * Adapts a ChatViewModel into a (String) -> Unit callback that forwards each path to
 * removeAttachment.
 */
package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

internal class RemoveAttachmentRef(private val receiver: Any?) : (String) -> Unit {
    /**
     * The receiver is cast on every call, so a receiver that is not a ChatViewModel fails only
     * when invoked.
     */
    override fun invoke(path: String) {
        (receiver as ChatViewModel).removeAttachment(path)
    }
}
