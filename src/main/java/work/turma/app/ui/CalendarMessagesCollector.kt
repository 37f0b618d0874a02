package work.turma.app.ui

import android.content.Context
import work.turma.app.vm.CalendarViewModel

/** Collects the messages of [CalendarViewModel] and shows each as a toast. */
internal class CalendarMessagesCollector(
    private val calendarVm: CalendarViewModel,
    private val context: Context,
) {
    /**
     * Does not return while the flow stays open. It ends on cancellation or completion.
     */
    suspend fun run() {
        calendarVm.messages.collect { toast(context, it) }
    }
}
