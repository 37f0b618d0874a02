package work.turma.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import work.turma.app.vm.ChatViewModel

/**
 * The receiver is fixed when this is built, so every invoke stops that same model.
 */
internal class StopRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "stop", "stop()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ChatViewModel).stop()
    }
}
