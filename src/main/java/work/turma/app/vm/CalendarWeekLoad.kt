package work.turma.app.vm

import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import work.turma.app.core.CalWeek
import work.turma.app.core.calDayStartMs
import work.turma.app.core.calHostNotices
import work.turma.app.model.CalendarAnswer
import work.turma.app.net.hubErrorMessage

/** Loads one week of [org]'s calendar into the week map under [k]. A failed week, or one whose
 *  hosts are still syncing, is loaded again later. */
internal suspend fun CalendarViewModel.loadWeekBody(
    ws: LocalDate, myGen: Int, keys: List<String>, org: String, k: String,
) {
    val startMs = calDayStartMs(ws, zone)
    val endMs = calDayStartMs(ws.plusDays(7), zone)
    var cal: CalendarAnswer? = null
    val err: String? = try {
        coroutineScope<String?> {
            val r = container.client.api.getCalendar(org, ws.toString())
            cal = r.body()?.takeIf { r.isSuccessful } ?: return@coroutineScope "Loading the calendar failed — ${hubErrorMessage(r)}"
            null
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate; the catch-all below would otherwise turn it into an error
        // message.
        throw e
    } catch (e: SerializationException) {
        "Loading the calendar failed — the hub's answer could not be read"
    } catch (e: IllegalArgumentException) {
        "Loading the calendar failed — the hub's answer could not be read"
    } catch (e: Exception) {
        "Loading the calendar failed — the hub is unreachable"
    }
    // A newer load of this week supersedes this one.
    if (synchronized(lock) { gen[k] ?: 0 } != myGen) return
    // Set inside update, whose lambda may rerun; it ends as the value actually stored.
    var w = CalWeek()
    _weeks.update { weeks ->
        val prev = weeks[k] ?: CalWeek()
        w = if (err == null) {
            CalWeek(cal, prev.hol, false, "", 0)
        } else {
            // A failure keeps the last good calendar on screen and counts consecutive failures;
            // success resets the count.
            prev.copy(prev.cal, prev.hol, false, err, prev.fails + 1)
        }
        weeks + (k to w)
    }
    // A week asked for again while loading is loaded once more.
    if (synchronized(lock) { again.contains(k) }) {
        // That load schedules its own retry, so none is set here.
        loadWeek(ws, keys)
        return
    }
    val weekCal = w.cal
    val syncing = weekCal != null && calHostNotices(weekCal, startMs, endMs).any { it.syncing }
    if (w.err.isNotEmpty() || syncing) {
        // Failures back off exponentially up to five minutes; syncing hosts are polled every 20 s.
        val retryDelay = if (w.err.isNotEmpty()) minOf(CalendarViewModel.RETRY_MS shl minOf(w.fails - 1, 8), CalendarViewModel.RETRY_ERROR_MAX_MS) else CalendarViewModel.RETRY_MS
        val job = viewModelScope.launch {
            delay(retryDelay)
            loadWeek(ws, keys)
        }
        synchronized(lock) { retries[k] = job }
    }
}
