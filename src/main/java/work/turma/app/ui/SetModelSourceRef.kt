package work.turma.app.ui

import kotlin.jvm.internal.AdaptedFunctionReference
import work.turma.app.vm.ChatViewModel

/**
 * Adapted to Unit, so callers cannot await or cancel the returned Job.
 */
internal class SetModelSourceRef(receiver: Any?) :
    AdaptedFunctionReference(1, receiver, ChatViewModel::class.java, "setModelSource", "setModelSource(Ljava/lang/String;)Lkotlinx/coroutines/Job;", 8),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setModelSource(p1)
    }
}
