package work.turma.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import work.turma.app.core.CAL_ZOOMS
import work.turma.app.core.CalAxis
import work.turma.app.core.CalBadge
import work.turma.app.core.CalRange
import work.turma.app.core.CalSeg
import work.turma.app.core.calBandEvents
import work.turma.app.core.calDay
import work.turma.app.core.calDaySegments
import work.turma.app.core.calGridHours
import work.turma.app.core.calOffOrgs
import work.turma.app.core.calOrgsOf
import work.turma.app.core.calSlotDp
import work.turma.app.core.calStyle
import work.turma.app.core.calTitle
import work.turma.app.core.calWeekdayLabel
import work.turma.app.core.calZoomClamp
import work.turma.app.model.CalendarEvent
import work.turma.app.model.FleetState
import work.turma.app.ui.theme.TurmaColors

/** Blocks lower than this show their title only. */
internal val SHORT_DP = 36.dp

/** The width of the hour labels left of the day columns. */
private val HOUR_W = 40.dp

/** A fling faster than this (px/s) moves the week even when the drag was short. */
private const val FLING_PX_S = 1200f

/** The lowest a block is drawn: one line of its title, at the user's font scale. */
internal fun blockFloor(density: Density): Dp = with(density) { 14.sp.toDp() } + 4.dp

/** Where a laid-out segment sits in its day column: its overlap lane, its top, [height] tall. */
internal fun segModifier(s: CalSeg, maxWidth: Dp, height: Dp, slot: Dp): Modifier =
    Modifier.offset(x = maxWidth * s.col / s.cols, y = slot * (s.top / 30).toFloat())
        .width(maxWidth * s.span / s.cols - 1.dp).height(height)

/** One event of the drawn preview of a neighbouring day: its span, whether all day, its org's colour. */
internal data class GridTile(val startMs: Long, val endMs: Long, val allDay: Boolean, val color: Color)

/** A [tile] laid out on the axis: its top and bottom minute and its overlap lane. */
internal data class GridPlaced<T>(val tile: T, val top: Double, val bottom: Double, val col: Int, val cols: Int)

/** Paints one placed tile in the column of [date]: an all-day tile fills the column faintly (its
 *  first day with an edge), a timed one sits at its minutes below [topMin]. The [selected] day is
 *  outlined; tiles over by [cutoffMs] fade. */
internal fun DrawScope.drawPlaced(
    placed: GridPlaced<GridTile>, date: LocalDate, selected: LocalDate, eventStart: LocalDate,
    slot: Float, axis: CalAxis, cutoffMs: Long, topMin: Long,
) {
    val t = placed.tile
    val alpha = if (t.endMs <= cutoffMs) 0.35f else 0.8f
    if (t.allDay) {
        drawRect(t.color.copy(alpha = 0.15f), size = Size(size.width, axis.total / 30f * slot))
        if (date == eventStart) drawRect(t.color, size = Size(3f, size.height))
    } else {
        val w = size.width / placed.cols
        val top = ((placed.top - topMin) / 30 * slot).toFloat()
        drawRect(t.color.copy(alpha = alpha), Offset(w * placed.col, top), Size(w - 2f, ((placed.bottom - placed.top) / 30 * slot).toFloat()))
    }
    if (date == selected) drawRect(Color.White.copy(alpha = 0.08f))
}

/** Follows the tap that began with [down] until it lifts, moves past [slop] or is taken by another
 *  gesture, and returns that last change (the down itself when the pointer is lost). */
internal suspend fun AwaitPointerEventScope.awaitSlotTap(down: PointerInputChange, slop: Float): PointerInputChange {
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return down
        if (!change.pressed || change.isConsumed || (change.position - down.position).getDistance() > slop) return change
    }
}

/** One pinch over the grid: two fingers change the visible hours ([onZoom] with false while they
 *  move), keeping the minute under their centre in [hold]; on lift the zoom eases onto the nearest
 *  step of the ladder ([onZoom] with true, which keeps it). */
internal suspend fun AwaitPointerEventScope.weekGridZoomGesture(
    onZoom: (Float, Boolean) -> Unit,
    hours: State<Float>,
    density: Density,
    scroll: ScrollState,
    hold: MutableState<Pair<Double, Float>>,
    paneDp: Float,
) {
    awaitFirstDown(requireUnconsumed = false)
    var pinched = false
    do {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } < 2) continue
        val zoom = event.calculateZoom()
        if (!pinched) {
            pinched = true
            val y = event.calculateCentroid().y
            val slotPx = with(density) { calSlotDp(paneDp, hours.value).dp.toPx() }
            hold.value = (scroll.value + y) / slotPx * 30.0 to y
        }
        if (zoom != 1f) onZoom(calZoomClamp(hours.value / zoom), false)
        event.changes.forEach { if (it.positionChanged()) it.consume() }
    } while (event.changes.any { it.pressed })
    if (pinched) onZoom(CAL_ZOOMS.minBy { abs(it - hours.value) }, true)
}

/** One event on the grid: its org's colour, dimmed when over or tentative, struck through when
 *  canceled, outlined when [selected]; the title, and under it [sub] unless [short]. */
@Composable
internal fun EventBlock(
    modifier: Modifier, ev: CalendarEvent, now: Long, colors: List<Color>, badge: CalBadge, short: Boolean,
    selected: Boolean, aria: String, sub: String, onClick: () -> Unit,
) {
    val st = calStyle(ev, now)
    val shape = RoundedCornerShape(4.dp)
    val tint = colors.firstOrNull() ?: MaterialTheme.colorScheme.primary
    Column(
        modifier.clip(shape)
            .background(tint.copy(alpha = if (st.past || st.canceled) 0.35f else if (st.tentative || st.free || st.tenir) 0.55f else 0.85f))
            .then(if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, shape) else Modifier)
            .clickable(onClick = onClick)
            .semantics { contentDescription = aria }
            .padding(horizontal = 3.dp, vertical = 1.dp),
    ) {
        val style = MaterialTheme.typography.labelSmall
        Text(calTitle(ev), style = style, maxLines = if (short) 1 else 2, fontWeight = FontWeight.SemiBold,
            textDecoration = if (st.canceled) TextDecoration.LineThrough else null)
        if (!short && sub.isNotEmpty()) Text(sub, style = style, maxLines = 1)
        if (badge.pending > 0) Text("● ${badge.pending}", style = style, color = TurmaColors.waitingText)
    }
}

/**
 * The week grid: a header per day (weekday, date, holidays and all-day events), then the timed
 * grid under the hour labels, scrolled to [scrollTo] when that is set and reporting its top minute.
 * A pinch zooms, a tap on a free slot creates an event there, and a horizontal drag pulls in the
 * neighbouring days ([before], [after], drawn as a preview) and moves the view on release.
 */
@Composable
internal fun WeekGrid(
    weekly: Boolean, viewDays: List<LocalDate>, axis: CalAxis, before: List<LocalDate>, after: List<LocalDate>,
    stripRange: CalRange, now: Long, zone: ZoneId, locale: Locale, fleet: FleetState, keys: List<String>,
    names: Map<String, String>, colors: Map<String, Int>, selectedKey: String?, scrollTo: Double, onScrolled: () -> Unit,
    topMin: Double, onTopMin: (Double) -> Unit, zoom: Float, onZoom: (Float, Boolean) -> Unit,
    onEventClick: (CalendarEvent) -> Unit, onSwipeWeek: (Int) -> Unit, onCreate: (LocalDate, ZonedDateTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val series = TurmaColors.series()
    val colorOf = remember(colors) { { org: String -> series[(colors[org] ?: 0).mod(series.size)] } }
    val orgsLabel = remember(names) { { ev: CalendarEvent -> ev.calOrgsOf().joinToString(", ") { names[it] ?: it } } }
    val today = calDay(now, zone)
    val scroll = rememberScrollState()
    val hours = rememberUpdatedState(zoom)
    val zoomTo = rememberUpdatedState(onZoom)
    val create = rememberUpdatedState(onCreate)
    val hold = remember { mutableStateOf(-1.0 to 0f) }
    val shift = remember { mutableStateOf(0L to 0f) }
    val settling = remember { mutableStateOf<Job?>(null) }
    val landing = remember { mutableStateOf<(() -> Unit)?>(null) }
    val stripFirst = rememberUpdatedState(viewDays.first().toEpochDay())
    val scope = rememberCoroutineScope()
    BoxWithConstraints(modifier.fillMaxWidth().clipToBounds().testTag("cal-grid")) {
        val colW = (maxWidth - HOUR_W) / viewDays.size
        val colPx = with(density) { colW.toPx() }
        val reach = rememberUpdatedState(colPx * before.size to colPx * after.size)
        val dx = shift.value.let { if (it.first == stripFirst.value) it.second else 0f }
        // Moves the strip to target, then lands: back in place, or on the neighbouring days.
        val settle = rememberUpdatedState { target: Float, move: Boolean ->
            val dir = if (target < 0) 1 else -1
            val land = { landing.value = null; shift.value = 0L to 0f; if (move) onSwipeWeek(dir) }
            landing.value = land
            settling.value = scope.launch {
                animate(shift.value.second, target) { v, _ -> shift.value = stripFirst.value to v }
                land()
            }
        }
        val fling = rememberUpdatedState { v: Float ->
            val at = shift.value.second
            val (maxRight, maxLeft) = reach.value
            when {
                maxLeft > 0 && (at < -colPx / 2 || v < -FLING_PX_S) -> settle.value(-maxLeft, true)
                maxRight > 0 && (at > colPx / 2 || v > FLING_PX_S) -> settle.value(maxRight, true)
                else -> settle.value(0f, false)
            }
        }
        Column(Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture { weekGridDrag(settling, landing, reach, shift, stripFirst, { fling.value(it) }, { t, m -> settle.value(t, m) }) }
        }) {
            Row(Modifier.offset { IntOffset(dx.roundToInt(), 0) }) {
                Spacer(Modifier.width(HOUR_W))
                for (d in viewDays) Column(Modifier.width(colW).padding(horizontal = 1.dp)) {
                    val style = MaterialTheme.typography.labelSmall
                    Text("${calWeekdayLabel(d, true, locale)} ${d.dayOfMonth}", style = style,
                        fontWeight = if (d == today) FontWeight.Bold else null, color = if (d == today) TurmaColors.good else Color.Unspecified)
                    for (h in stripRange.holidays) if (h.date == d.toString() && calOffOrgs(d, listOf(h), keys.toSet()).isNotEmpty()) {
                        Text(h.name, style = style, color = TurmaColors.waitingText, maxLines = 2)
                    }
                    for (ev in calBandEvents(stripRange.events, d, zone)) {
                        Text(calTitle(ev), style = style, maxLines = 1, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(3.dp))
                            .background(colorOf(ev.calOrgsOf().firstOrNull().orEmpty()).copy(alpha = 0.5f)).clickable { onEventClick(ev) })
                    }
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val paneDp = maxHeight.value
                val slot = calSlotDp(paneDp, zoom).dp
                val slotPx = with(density) { slot.toPx() }
                LaunchedEffect(scrollTo, slot) { weekGridScrollTo(scrollTo, scroll, density, onScrolled, slot, slot * 2) }
                LaunchedEffect(slotPx) {
                    val (m, y) = hold.value
                    if (m >= 0) scroll.scrollTo((m / 30 * slotPx - y).roundToInt().coerceAtLeast(0))
                }
                val reportTop = rememberUpdatedState(onTopMin)
                LaunchedEffect(slotPx) { snapshotFlow { scroll.value / slotPx * 30.0 }.collect(topMinCollector { reportTop.value(it) }) }
                val gridH = slot * (axis.total / 30f)
                Row(Modifier.fillMaxSize().weekGridZoom({ z, ease -> zoomTo.value(z, ease) }, hours, density, scroll, hold, paneDp)
                    .verticalScroll(scroll).offset { IntOffset(dx.roundToInt(), 0) }) {
                    Box(Modifier.width(HOUR_W).height(gridH)) {
                        for (row in calGridHours(axis, zone, locale)) Text(
                            "%02d:00%s".format(row.h, if (row.zone.isEmpty()) "" else " ${row.zone}"),
                            style = MaterialTheme.typography.labelSmall, modifier = Modifier.offset(y = slot * (row.top / 30f)),
                        )
                    }
                    val line = MaterialTheme.colorScheme.outlineVariant
                    for (d in viewDays) BoxWithConstraints(
                        Modifier.width(colW).height(gridH)
                            .drawBehind {
                                var y = 0f
                                while (y < size.height) { drawLine(line, Offset(0f, y), Offset(size.width, y)); y += slotPx * 2 }
                                drawLine(line, Offset(0f, 0f), Offset(0f, size.height))
                            }
                            .pointerInput(d, slot, axis, zone) { detectSlotTaps(slot, axis, { day, at -> create.value(day, at) }, d, zone) },
                    ) {
                        SlotEventBlocks(density, slot, stripRange, d, zone, axis, fleet, now, colorOf, selectedKey, orgsLabel, locale, onEventClick, d == today)(this)
                    }
                }
                if (dx != 0f) {
                    val selectedMs = stripRange.events.firstOrNull { it.key == selectedKey }?.startMs ?: -1L
                    val sides = before.reversed().mapIndexed { i, d -> d to -(i + 1) } + after.mapIndexed { i, d -> d to viewDays.size + i }
                    for ((d, at) in sides) Canvas(Modifier.offset { IntOffset((with(density) { HOUR_W.toPx() } + at * colPx + dx).roundToInt(), 0) }
                        .width(colW).fillMaxHeight()) {
                        drawWeekGridSlot(slotPx, axis, now, tilesOf(stripRange, d, zone, axis, colorOf), selectedMs, d, zone, topMin.toLong())
                    }
                }
            }
        }
    }
}

/** The preview tiles of [day]: its timed events laid out in lanes, and its all-day ones. */
private fun tilesOf(range: CalRange, day: LocalDate, zone: ZoneId, axis: CalAxis, colorOf: (String) -> Color): List<GridPlaced<GridTile>> {
    fun tile(ev: CalendarEvent, allDay: Boolean) = GridTile(ev.startMs ?: 0L, ev.endMs ?: 0L, allDay, colorOf(ev.calOrgsOf().firstOrNull().orEmpty()))
    return calDaySegments(range.events, day, zone, axis = axis).map { GridPlaced(tile(it.ev, false), it.top, it.bottom, it.col, it.cols) } +
        calBandEvents(range.events, day, zone).map { GridPlaced(tile(it, true), 0.0, axis.total.toDouble(), 0, 1) }
}
