package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * The name and descriptor must match startDictation, or reflection on this reference fails.
 */
internal class StartDictationRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "startDictation", "startDictation()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).startDictation()
    }
}
