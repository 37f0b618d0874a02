package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * Arity 1 matches the single String draft passed on each call.
 */
internal class SetDraftRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "setDraft", "setDraft(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setDraft(p1)
    }
}
