package work.turma.app.ui

import kotlin.jvm.internal.AdaptedFunctionReference
import work.turma.app.vm.ChatViewModel

/**
 * The descriptor records the Job return type that invoke discards.
 */
internal class SetModelRef(receiver: Any?) :
    AdaptedFunctionReference(1, receiver, ChatViewModel::class.java, "setModel", "setModel(Ljava/lang/String;)Lkotlinx/coroutines/Job;", 8),
    (String) -> Unit {
    // The returned Job is dropped to fit the Unit-returning callback.
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setModel(p1)
    }
}
