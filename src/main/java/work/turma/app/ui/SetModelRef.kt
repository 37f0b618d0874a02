package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

/**
 * The descriptor records the Job return type that invoke discards.
 */
internal class SetModelRef(private val receiver: Any?) : (String) -> Unit {
    // The returned Job is dropped to fit the Unit-returning callback.
    override fun invoke(p1: String) {
        (receiver as ChatViewModel).setModel(p1)
    }
}
