package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * Arity 0; the descriptor must stay in step with submitDraft's signature.
 */
internal class SubmitDraftRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "submitDraft", "submitDraft()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).submitDraft()
    }
}
