package work.turma.app.ui

import android.content.Context
import work.turma.app.vm.MeetingsViewModel

/** Collects the messages of [MeetingsViewModel] and shows each as a toast. */
internal class MeetingsMessagesCollector(
    private val meetingsVm: MeetingsViewModel,
    private val context: Context,
) {
    /**
     * Does not return while the flow stays open. It ends on cancellation or completion.
     */
    suspend fun run() {
        meetingsVm.messages.collect { toast(context, it) }
    }
}
