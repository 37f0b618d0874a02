package work.turma.app.ui

import kotlin.jvm.internal.AdaptedFunctionReference
import work.turma.app.vm.ChatViewModel

/**
 * The descriptor keeps setMode's Job return type; callers see only Unit.
 */
internal class SetModeRef(receiver: Any?) :
    AdaptedFunctionReference(1, receiver, ChatViewModel::class.java, "setMode", "setMode(Ljava/lang/String;)Lkotlinx/coroutines/Job;", 8),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setMode(p1)
    }
}
