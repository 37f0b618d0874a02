package work.turma.app.vm

import java.time.LocalDate

import kotlinx.coroutines.delay

/**
 * A deferred refetch of one week: after `wait`, drops its retry entry and reloads the week
 * if the calendar is still active or the upcoming view is wanted.
 */
class WeekRetry(
    private val wait: Long,
    private val viewModel: CalendarViewModel,
    private val ws: LocalDate,
    private val keys: List<String>,
    private val k: String,
) {
    suspend fun run() {
        delay(wait)
        // The entry is removed under the lock even when no reload follows.
        synchronized(viewModel.lock) { viewModel.retries.remove(k) }
        if (viewModel.active || viewModel.upcomingWanted) viewModel.loadWeek(ws, keys)
    }
}
