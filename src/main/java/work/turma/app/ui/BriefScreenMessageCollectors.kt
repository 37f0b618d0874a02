/*
 * Collects the brief, meetings and calendar message flows in parallel, one coroutine each in the
 * given scope, showing every message as a toast.
 */
package work.turma.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.turma.app.vm.BriefViewModel
import work.turma.app.vm.CalendarViewModel
import work.turma.app.vm.MeetingsViewModel

/** Launches the message collectors of the brief, meetings and calendar view models. */
internal class BriefScreenMessageCollectors(
    private val vm: BriefViewModel,
    private val context: Context,
    private val meetingsVm: MeetingsViewModel,
    private val calendarVm: CalendarViewModel,
) {
    /**
     * Returns as soon as the three coroutines are launched; collection goes on until its flow ends
     * or the scope is cancelled.
     */
    suspend fun run(scope: CoroutineScope) {
        // Each collector gets its own launch because collect suspends while its flow runs, so
        // calling them in sequence would hold back the later ones.
        scope.launch { BriefMessagesCollector(vm, context).run() }
        scope.launch { MeetingsMessagesCollector(meetingsVm, context).run() }
        scope.launch { CalendarMessagesCollector(calendarVm, context).run() }
    }
}
