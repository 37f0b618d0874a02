package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * Passing anything but a ChatViewModel fails only at invoke, with ClassCastException.
 */
internal class StopDictationRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "stopDictation", "stopDictation()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).stopDictation()
    }
}
