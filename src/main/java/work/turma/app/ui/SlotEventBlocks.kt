/*
 * Draws one day column's event blocks and, on today's date, a current-time line inside a
 * BoxWithConstraintsScope. On each invoke it gets the day's laid-out segments from calDaySegments,
 * then derives each block's height, colours, badge, accessibility text and subtitle before handing
 * them to EventBlock. Vertical sizes and offsets use one slot height per 30 grid minutes.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import work.turma.app.core.CalAxis
import work.turma.app.core.CalRange
import work.turma.app.core.calAria
import work.turma.app.core.calBadge
import work.turma.app.core.calDaySegments
import work.turma.app.core.calGridMin
import work.turma.app.core.calMinLayoutMin
import work.turma.app.core.calSpan
import work.turma.app.core.calOrgsOf
import work.turma.app.model.CalendarEvent
import work.turma.app.model.FleetState
import work.turma.app.ui.theme.TurmaColors

class SlotEventBlocks(
  private val density: Density,
  private val slot: Dp,
  private val range: CalRange,
  private val date: LocalDate,
  private val zone: ZoneId,
  private val axis: CalAxis,
  private val fleet: FleetState,
  private val now: Long,
  private val colorOf: (String) -> Color,
  private val detailKey: String?,
  private val orgsLabel: (CalendarEvent) -> String,
  private val locale: Locale,
  private val onOpen: (CalendarEvent) -> Unit,
  private val isToday: Boolean,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(scope: BoxWithConstraintsScope) {
    val blockFloor = blockFloor(density)
    // The minimum layout span is derived from the slot height and the block floor, so segment
    // layout and drawn block heights agree.
    val minLayout = calMinLayoutMin(slot.value, blockFloor.value)
    val segs = calDaySegments(range.events, date, zone, minLayout, axis)
    with(scope) {
      segs.forEach { s ->
        val ev = s.ev
        val badge = calBadge(ev, fleet.meetingProposals)
        // One slot per 30 minutes, less a 2dp gap: with slot 48dp and a 60-minute segment, 48 × 2
        // − 2 = 94dp.
        val blockH = slot * ((s.bottom - s.top) / 30).toFloat() - 2.dp
        // The block is never drawn shorter than blockFloor, and short below is judged on the same
        // clamped height.
        val mod = segModifier(s, maxWidth, maxOf(blockH, blockFloor), slot)
        val orgs = ev.calOrgsOf()
        val colorsH = orgs.map(colorOf)
        val short = maxOf(blockH, blockFloor) < SHORT_DP
        val dk = ev.key == detailKey
        val aria = calAria(ev, date, orgsLabel(ev), badge, zone, locale)
        // A missing start or end falls back to epoch 0 for the time-span label only.
        val block = ev.startMs ?: 0L
        val blockEnd = ev.endMs ?: 0L
        val sx = calSpan(block, blockEnd, zone, locale)
        // Empty parts are dropped so no stray separator appears when the location is blank.
        val subtxt = listOf(sx, ev.location).filter { it.isNotEmpty() }.joinToString(" · ")
        // Keyed on onOpen and the event, so the click lambda keeps its identity across
        // recompositions until either changes.
        val lock = remember(onOpen, ev) { { onOpen(ev) } }
        EventBlock(mod, ev, now, colorsH, badge, short, dk, aria, subtxt, lock)
      }
      if (isToday) {
        // the current-time line
        val nowDp = slot * (calGridMin(now, date, zone, axis) / 30).toFloat()
        val col = TurmaColors.critical
        Box(
          Modifier
            .fillMaxWidth()
            .height(2.dp)
            .offset(y = nowDp - 1.dp)
            .drawBehind {
              drawRect(col)
              // The dot sits at the line's left edge, vertically centred on it.
              drawCircle(col, radius = 4.dp.toPx(), center = Offset(0f, size.height / 2f))
            }
            .testTag("cal-now")
            .clearAndSetSemantics {},
        )
      }
    }
  }
}
