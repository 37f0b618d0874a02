package work.turma.app.vm

import java.time.LocalDate

import kotlinx.coroutines.async
import kotlin.collections.emptyList

import work.turma.app.model.CalendarAnswer
import work.turma.app.model.Holiday
import work.turma.app.model.LenientHolidaysSerializer
import work.turma.app.model.turmaJson
import work.turma.app.net.hubErrorMessage

/**
 * The weekly-calendar + holidays fetch pair, run concurrently. Returns an error message if
 * either request fails; otherwise fills [cal] and [hol] and returns null. Holidays are
 * decoded with the lenient serializer.
 */
class CalendarWeekLoader(
    private val cal: kotlin.jvm.internal.Ref.ObjectRef<CalendarAnswer?>,
    private val hol: kotlin.jvm.internal.Ref.ObjectRef<List<Holiday>?>,
    private val viewModel: CalendarViewModel,
    private val from: Long,
    private val until: Long,
    private val org: String,
    private val ws: LocalDate,
) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope): String? {
        // Both requests are started before either is awaited, so they run concurrently.
        val cResp = scope.async { viewModel.container.client.api.getCalendar(org, ws.toString()) }
        val hResp = scope.async { viewModel.container.client.api.holidays(ws.toString(), ws.plusDays(6).toString()) }
        val c = cResp.await()
        val h = hResp.await()
        // The calendar is checked first, so when both fail the calendar's error message is
        // returned.
        if (!c.isSuccessful) return "Loading the calendar failed — ${hubErrorMessage(c)}"
        if (!h.isSuccessful) return "Loading the calendar failed — ${hubErrorMessage(h)}"
        // A successful but empty body still fills the refs with an empty answer or list, never
        // null.
        cal.element = c.body() ?: CalendarAnswer()
        hol.element = h.body()?.let { turmaJson.decodeFromJsonElement(LenientHolidaysSerializer, it) } ?: emptyList()
        return null
    }
}
