package work.turma.app.ui

import android.content.Context
import work.turma.app.vm.BriefViewModel

/** Collects the messages of [BriefViewModel] and shows each as a toast. */
internal class BriefMessagesCollector(
    private val vm: BriefViewModel,
    private val context: Context,
) {
    /**
     * Suspends until the flow completes or the caller is cancelled.
     */
    suspend fun run() {
        // Messages are shown in emission order, one at a time.
        vm.messages.collect { toast(context, it) }
    }
}
