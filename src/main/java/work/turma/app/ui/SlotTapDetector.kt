package work.turma.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import work.turma.app.core.CalAxis
import work.turma.app.core.calGridMs

/**
 * Hand-made tap detection on the grid: a short tap (under the long-press timeout) calls `onSlot`
 * with the time of the tapped 30-minute row.
 */
suspend fun PointerInputScope.detectSlotTaps(slot: Dp, axis: CalAxis, onSlot: (LocalDate, ZonedDateTime) -> Unit, date: LocalDate, zone: ZoneId) {
  awaitEachGesture {
    val down = awaitFirstDown()
    // Holding past the long-press timeout, or a cancelled pointer, yields null, so only short taps
    // reach onSlot.
    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation() }
    if (up != null) {
      up.consume()
      // minute of the row under the tap, kept within the axis
      val cell = ((down.position.y / slot.toPx()).toInt() * 30).coerceIn(0, axis.total - 30)
      // For example, with 40px slots a tap at y=95px gives row 2, so minute 60.
      onSlot(date, Instant.ofEpochMilli(calGridMs(cell, date, zone, axis)).atZone(zone))
    }
  }
}
