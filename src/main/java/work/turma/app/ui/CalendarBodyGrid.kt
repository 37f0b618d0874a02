package work.turma.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import work.turma.app.core.CalAxis
import work.turma.app.core.CalMode
import work.turma.app.core.CalRange
import work.turma.app.core.calDefaultStart
import work.turma.app.core.calStep
import work.turma.app.core.calSwipeStep
import work.turma.app.model.CalendarEvent
import work.turma.app.model.FleetState
import work.turma.app.vm.CalendarViewModel

/**
 * Holds the calendar body's view state and callbacks. It is invoked inside a BoxWithConstraints,
 * and anchor, zone and locale must be non-null by then, because the body dereferences them with
 * !!.
 */
private class CalendarBodyGrid(
  val cvm: CalendarViewModel,
  val zone: ZoneId?,
  val names: Map<String, String>,
  val anchor: LocalDate?,
  val keys: List<String>,
  val weekly: Boolean,
  val mode: CalMode,
  val days: List<LocalDate>,
  val locale: Locale?,
  val revealWeek: MutableState<Boolean>,
  val anchorDay: MutableState<Long>,
  val picker: MutableState<Boolean>,
  val hostSetOpen: MutableState<Boolean>,
  val range: CalRange,
  val axis: CalAxis,
  val before: List<LocalDate>,
  val after: List<LocalDate>,
  val stripRange: CalRange,
  val fleet: FleetState,
  val colors: Map<String, Int>,
  val detail: CalendarEvent?,
  val topMin: MutableState<Double>,
  val detailKey: MutableState<String?>,
  val now: MutableState<Long>,
  val scrollTo: MutableState<Double>,
  val zoom: State<Float>,
  val detailLast: MutableState<CalendarEvent?>,
) {
  @Composable
  operator fun invoke(
    scope: BoxWithConstraintsScope,
  ) {
    // On short landscape screens the toolbar carries the new-event action instead of the FAB.
    val narrow = scope.maxHeight < scope.maxWidth && scope.maxHeight < CAL_FAB_MIN_HEIGHT
    // Exact complement of narrow, so the new-event action appears either on the FAB or in the
    // toolbar, never both.
    val showFab = !narrow
    // Keyed on anchor, so a new event starts on the current anchor day. anchor and zone are
    // dereferenced when clicked, not when remembered.
    val newEvent = remember(cvm, zone, names, anchor) {
      fun() {
        val day = anchor!!
        val now = cvm.now()
        calendarBodyNewEvent(cvm, zone!!, keys, names, day, calDefaultStart(day, now, zone))
      }
    }
      Column(modifier = Modifier.fillMaxSize()) {
        val today = cvm.today()
        // Clears revealWeek before jumping to today, as onMode does before switching mode.
        val onToday = remember(revealWeek, anchorDay, cvm) {
          fun() { revealWeek.value = false; calendarBodyGo(anchorDay, cvm.today()) }
        }
        val onStep = remember(anchorDay, anchor, mode) {
          fun(dir: Int) { calendarBodyGo(anchorDay, calStep(anchor!!, mode, dir)) }
        }
        val onPicker = remember(picker) {
          fun() { picker.value = true }
        }
        val onMode = remember(revealWeek, cvm, weekly) {
          fun(m: CalMode) { revealWeek.value = false; cvm.setMode(weekly, m) }
        }
        val onDate = remember(anchorDay) { fun(d: LocalDate) { calendarBodyGo(anchorDay, d) } }
        // Reading the value here makes the toolbar recompose when the host panel is toggled.
        val hostOpen = hostSetOpen.value
        val onHost = remember(hostSetOpen) {
          fun() { hostSetOpen.value = !hostSetOpen.value }
        }
        CalToolbar(
          weekly = weekly,
          mode = mode, strip = days, day = anchor!!, today = today, locale = locale!!,
          onToday = onToday,
          onStep = onStep,
          onPicker = onPicker,
          onMode = onMode,
          onDate = onDate,
          hostOpen = hostOpen,
          onHost = onHost,
          onNew = if (narrow) newEvent else null,
        )
        if (hostSetOpen.value) HostSettings(range.hostRows, names, cvm)
        CalNotices(range, now.value, zone!!, locale)
        // Grid gets weight(1f), so it fills the height left under the toolbar, host settings and
        // notices.
        WeekGrid(
          weekly = weekly,
          viewDays = days,
          axis = axis,
          before = before,
          after = after,
          stripRange = stripRange,
          now = now.value,
          zone = zone,
          locale = locale,
          fleet = fleet,
          keys = keys,
          names = names,
          colors = colors,
          selectedKey = detail?.key,
          scrollTo = scrollTo.value,
          onScrolled = remember { fun() { scrollTo.value = -1.0 } },
          topMin = topMin.value,
          onTopMin = remember(topMin) { fun(m: Double) { topMin.value = m } },
          zoom = zoom.value,
          onZoom = remember(cvm) { fun(z: Float, ease: Boolean) { cvm.setZoom(z, ease) } },
          onEventClick = remember(detailKey, cvm) { fun(e: CalendarEvent) { cvm.setDetail(detailKey, detailLast, e) } },
          onSwipeWeek = remember(anchorDay, anchor, mode) {
            // Swipes use calSwipeStep, not the toolbar's calStep, so the swipe distance can differ
            // from a toolbar step.
            fun(dir: Int) { calendarBodyGo(anchorDay, calSwipeStep(anchor!!, mode, dir)) }
          },
          onCreate = remember(cvm, zone, names) {
            fun(day: LocalDate, start: ZonedDateTime) {
              // A tapped slot supplies its own local time and offset instead of the default start
              // used by the FAB.
              calendarBodyNewEvent(cvm, zone, keys, names, day, start.toLocalTime(), start.offset)
            }
          },
          modifier = Modifier.weight(1f),
        )
      }
    // Emitted after the Column so it draws on top, aligned to the box's bottom-end corner.
    if (showFab) {
      FloatingActionButton(
        onClick = newEvent,
        modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }
          .padding(16.dp)
          .testTag("cal-new-event"),
      ) {
        Icon(Icons.Outlined.Add, "New event")
      }
    }
  }
}
