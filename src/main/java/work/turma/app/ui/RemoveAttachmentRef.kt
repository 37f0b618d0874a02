package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * Bound to one ChatViewModel; the name and descriptor must match removeAttachment exactly.
 */
internal class RemoveAttachmentRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "removeAttachment", "removeAttachment(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(path: String) {
        (receiver as ChatViewModel).removeAttachment(path)
    }
}
