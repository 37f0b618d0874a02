/*
 * Renders the calendar screen and routes its navigation, event creation and event selection back
 * into CalendarViewModel. CalendarBody collects the view model's flows and derives the shown orgs,
 * visible days, swipe neighbours and event ranges. It hands these, together with the screen's
 * mutable states, to CalendarBodyGrid, which draws the toolbar, host settings, notices and week
 * grid, plus a floating new-event button. All day changes go through calendarBodyGo writing one
 * epoch-day state, from which CalendarBody recomputes everything on the next recomposition. New
 * events go through calendarBodyNewEvent into the editor, and a tapped event's key drives the
 * detail sheet.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.delay
import work.turma.app.core.CalAxis
import work.turma.app.core.CalMode
import work.turma.app.core.CalRange
import work.turma.app.core.CAL_DAY_MS
import work.turma.app.core.CAL_OPEN_AT_H
import work.turma.app.core.calCollect
import work.turma.app.core.calDefaultOrgs
import work.turma.app.core.calDefaultStart
import work.turma.app.core.calGridAxis
import work.turma.app.core.calNewEventDraft
import work.turma.app.core.calStep
import work.turma.app.core.calSwipeNeighbours
import work.turma.app.core.calSwipeStep
import work.turma.app.core.calVisibleDays
import work.turma.app.core.orgColorMap
import work.turma.app.core.siteKeyOf
import work.turma.app.model.CalendarEvent
import work.turma.app.model.FleetState
import work.turma.app.vm.CalendarViewModel

/**
 * Bundles everything CalendarBody computed for one recomposition with the states the grid writes
 * back, and is called with the enclosing BoxWithConstraintsScope so it can size and align against
 * it.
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
  /**
   * Called once per recomposition of the BoxWithConstraints content; the scope gives the box's
   * maximum size and the BottomEnd alignment for the button.
   */
  @Composable
  operator fun invoke(
    scope: BoxWithConstraintsScope,
  ) {
    // On short landscape screens the toolbar carries the new-event action instead of the FAB.
    val narrow = scope.maxHeight < scope.maxWidth && scope.maxHeight < CAL_FAB_MIN_HEIGHT
    val showFab = !narrow
    // Keyed on anchor and keys, so a new event starts on the current anchor day for the shown
    // orgs. anchor and zone are dereferenced when clicked, not when remembered.
    val newEvent = remember(cvm, zone, names, anchor, keys) {
      fun() {
        val day = anchor!!
        val now = cvm.now()
        // No offset is passed, so the draft's start comes from the wall-clock time calDefaultStart
        // derives from the anchor day and the current instant.
        calendarBodyNewEvent(cvm, zone!!, keys, names, day, calDefaultStart(day, now, zone))
      }
    }
      Column(modifier = Modifier.fillMaxSize()) {
        // Read on every recomposition, so the toolbar's notion of today advances without any
        // separate timer.
        val today = cvm.today()
        // Clearing revealWeek first makes jumping to today also close the revealed week strip.
        val onToday = remember(revealWeek, anchorDay, cvm) {
          fun() { revealWeek.value = false; calendarBodyGo(anchorDay, cvm.today()) }
        }
        // Keyed on anchor and mode so the stepping closure always starts from the current anchor
        // with the current mode's step size.
        val onStep = remember(anchorDay, anchor, mode) {
          fun(dir: Int) { calendarBodyGo(anchorDay, calStep(anchor!!, mode, dir)) }
        }
        val onPicker = remember(picker) {
          fun() { picker.value = true }
        }
        // The view model keeps a mode per layout width, so switching stores it under the current
        // weekly flag.
        val onMode = remember(revealWeek, cvm, weekly) {
          fun(m: CalMode) { revealWeek.value = false; cvm.setMode(weekly, m) }
        }
        val onDate = remember(anchorDay) { fun(d: LocalDate) { calendarBodyGo(anchorDay, d) } }
        // Reading the value here makes this composable recompose when the host settings are
        // toggled.
        val hostOpen = hostSetOpen.value
        val onHost = remember(hostSetOpen) {
          fun() { hostSetOpen.value = !hostSetOpen.value }
        }
        // onNew is non-null only when narrow, so exactly one of the toolbar action and the
        // floating button offers a new event.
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
        // scrollTo starts at CAL_OPEN_AT_H hours in minutes (an opening hour of 8 would give
        // 480.0); once the grid reports it has scrolled, onScrolled stores -1.0 in its place.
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
            // Swipes use calSwipeStep rather than the toolbar's calStep, so the two gestures can
            // move by different amounts.
            fun(dir: Int) { calendarBodyGo(anchorDay, calSwipeStep(anchor!!, mode, dir)) }
          },
          onCreate = remember(cvm, zone, names, keys) {
            fun(day: LocalDate, start: ZonedDateTime) {
              // The tapped slot's offset is kept, so in an overlap hour where the same wall-clock
              // time occurs twice the draft starts at the instant that was tapped.
              calendarBodyNewEvent(cvm, zone, keys, names, day, start.toLocalTime(), start.offset)
            }
          },
          modifier = Modifier.weight(1f),
        )
      }
    // Aligned through the scope because Modifier.align is only available inside a box scope.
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

/** The calendar's shortest height, in the landscape of a phone, that still has room for the new-event button. */
internal val CAL_FAB_MIN_HEIGHT = 480.dp

/** Moves the view to [day]. */
internal fun calendarBodyGo(anchorDay: MutableState<Long>, day: LocalDate) {
  // Stored as a Long epoch day, which rememberSaveable can save across configuration changes
  // without a custom saver.
  anchorDay.value = day.toEpochDay()
}

/** Opens the editor on a new event of [day] at [start] (at [offset] where the wall clock is ambiguous),
 *  for the shown orgs that are on offer, or the one org on offer. */
internal fun calendarBodyNewEvent(
  cvm: CalendarViewModel, zone: ZoneId, keys: List<String>, names: Map<String, String>, day: LocalDate, start: LocalTime, offset: ZoneOffset? = null,
) = cvm.openEditor(calNewEventDraft(day, start, zone, calDefaultOrgs(keys, names.keys), offset))

/**
 * The calendar: the week grid of the shown orgs (the header's org filter, else every org of the
 * fleet) with its toolbar, host settings and notices, the new-event button, the detail sheet of a
 * tapped event and the event editor. [wide] picks the layout's modes (the week ones, else day and
 * three days). The view model fetches the weeks while this is shown.
 */
@Composable
fun CalendarBody(cvm: CalendarViewModel, wide: Boolean, modifier: Modifier = Modifier) {
  val fleet by cvm.fleet.collectAsState()
  val weeks by cvm.weeks.collectAsState()
  val modes by cvm.modes.collectAsState()
  val filter by cvm.container.org.stored.collectAsState()
  // Kept as a State rather than delegated, so the grid reads the zoom itself.
  val zoom = cvm.zoom.collectAsState()
  val zone = cvm.zone
  val locale = LocalConfiguration.current.locales[0]
  // Agents with a null or empty org are dropped, and the rest are deduplicated, sorted and mapped
  // to themselves; orgs [b, a, "", b, null] give {a=a, b=b}.
  val names = remember(fleet.agents) { fleet.agents.mapNotNull { it.org?.ifEmpty { null } }.distinct().sorted().associateWith { it } }
  // An empty filter shows every org; otherwise only fleet orgs in the filter remain, so filter
  // entries unknown to the fleet are ignored.
  val keys = names.keys.filter { filter.isEmpty() || it in filter }
  val mode = modes[wide] ?: CalMode.of(null, wide)
  // Survives recreation and starts on today the first time the screen is shown.
  val anchorDay = rememberSaveable { mutableStateOf(cvm.today().toEpochDay()) }
  val anchor = LocalDate.ofEpochDay(anchorDay.value)
  val days = calVisibleDays(anchor, mode)
  // Starts the view model and marks it active on entering composition, then inactive when the
  // screen leaves or cvm changes.
  DisposableEffect(cvm) {
    cvm.start()
    cvm.setActive(true)
    onDispose { cvm.setActive(false) }
  }
  // Re-runs whenever the visible days or the shown orgs change, so the view model fetches the new
  // range.
  LaunchedEffect(days, keys) { cvm.show(days, keys) }
  val now = remember { mutableStateOf(cvm.now()) }
  // Refreshes the clock once a minute; the loop is cancelled when the screen leaves composition.
  LaunchedEffect(cvm) { while (true) { delay(60_000); now.value = cvm.now() } }
  val (before, after) = calSwipeNeighbours(anchor, mode)
  // Keys are sorted before lookup, so the order of orgs in the filter does not change which
  // fetched week is found; unfetched weeks yield null.
  val weekOf = { ws: LocalDate -> weeks[cvm.weekKey(ws, keys.sorted())] }
  val range = calCollect(days, zone, weekOf)
  // The strip range also covers the swipe neighbours, so detail lookups and the sheet see events
  // just outside the visible days.
  val stripRange = calCollect(before + days + after, zone, weekOf)
  val orgColors = remember(fleet.agents, fleet.orgColors) { orgColorMap(fleet.agents.map { it.siteKeyOf() }, fleet.orgColors) }
  val detailKey = remember { mutableStateOf<String?>(null) }
  val detailLast = remember { mutableStateOf<CalendarEvent?>(null) }
  // If the selected event is not among the loaded events (for example after swiping away), the
  // last event passed to setDetail keeps the sheet populated.
  val detail = detailKey.value?.let { k -> stripRange.events.firstOrNull { it.key == k } ?: detailLast.value }
  val picker = remember { mutableStateOf(false) }
  BoxWithConstraints(modifier.fillMaxSize()) {
    // The states remembered inline here belong to this content block, so they persist across
    // recompositions just like the ones above.
    CalendarBodyGrid(
      cvm, zone, names, anchor, keys, wide, mode, days, locale,
      revealWeek = remember { mutableStateOf(false) }, anchorDay = anchorDay, picker = picker,
      hostSetOpen = remember { mutableStateOf(false) }, range = range, axis = remember(days, zone) { calGridAxis(days, zone) },
      before = before, after = after, stripRange = stripRange, fleet = fleet, colors = orgColors, detail = detail,
      topMin = remember { mutableStateOf(0.0) }, detailKey = detailKey, now = now,
      scrollTo = remember { mutableStateOf(CAL_OPEN_AT_H * 60.0) }, zoom = zoom, detailLast = detailLast,
    )(this)
    // Dismissing clears only detailKey, which makes detail null and removes the sheet.
    if (detail != null) CalendarEventSheet(detail, cvm, stripRange.events, names, now.value, { detailKey.value = null }, Modifier.align(Alignment.BottomCenter))
  }
  // Composed unconditionally; whether it shows anything is left to the view model.
  CalendarEventEditor(cvm, names)
  if (picker.value) {
    // The picker works in epoch milliseconds, so epoch day 3 becomes 3 × CAL_DAY_MS, and dividing
    // by CAL_DAY_MS on confirm returns the day; the state is recreated each time the dialog opens.
    val state = rememberDatePickerState(anchor.toEpochDay() * CAL_DAY_MS)
    // With no selected date, confirming just closes the dialog without moving the view.
    DatePickerDialog({ picker.value = false }, confirmButton = {
      TextButton({ state.selectedDateMillis?.let { calendarBodyGo(anchorDay, LocalDate.ofEpochDay(it / CAL_DAY_MS)) }; picker.value = false }) { Text("Go") }
    }) { DatePicker(state) }
  }
}
