package work.turma.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.Job
import kotlin.math.abs

/**
 * One horizontal week-drag gesture.
 *
 * A touch while a settle is still running cancels it and lands at once. A move past the touch
 * slop that is more than twice as wide as tall starts a drag that shifts the strip within
 * [reach]. On lift the horizontal fling velocity goes to [fling]. A vertical move past the slop
 * gives the gesture up. A lost pointer or a second finger settles a started drag in place via
 * [settle].
 */
internal suspend fun AwaitPointerEventScope.weekGridDrag(
    settling: MutableState<Job?>,
    landing: MutableState<(() -> Unit)?>,
    reach: State<Pair<Float, Float>>,
    shift: MutableState<Pair<Long, Float>>,
    stripFirst: State<Long>,
    fling: (Float) -> Unit,
    settle: (Float, Boolean) -> Unit,
) {
    // Initial pass with requireUnconsumed = false sees the down before the grid below, even when a
    // child already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Checked before cancelling, so a lift later knows this touch only stopped a settle.
    val wasSettling = settling.value?.isActive == true
    if (wasSettling) {
        settling.value?.cancel()
        landing.value?.invoke()
    }
    val tracker = VelocityTracker()
    tracker.addPosition(down.uptimeMillis, down.position)
    val slop = viewConfiguration.touchSlop
    var dragging = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        // A lost pointer or a second pressed finger ends the gesture.
        if (change == null || event.changes.count { it.pressed } > 1) {
            if (dragging) settle(0f, false)
            return
        }
        tracker.addPosition(change.uptimeMillis, change.position)
        val dx = change.position.x - down.position.x
        val dy = change.position.y - down.position.y
        if (!dragging) {
            // Horizontal needs more than twice the vertical, e.g. dx 20 with dy 9 starts a drag,
            // dy 11 does not.
            if (abs(dx) > slop && abs(dx) > 2 * abs(dy)) {
                dragging = true
            } else if (abs(dy) > slop) {
                return
            }
        }
        if (dragging) {
            // Consumed so the grid below never sees a started drag.
            change.consume()
            val (maxRight, maxLeft) = reach.value
            // Clamped to -maxLeft..maxRight, so the strip never shifts past its reach.
            shift.value = stripFirst.value to dx.coerceIn(-maxLeft, maxRight)
        }
        if (!change.pressed) {
            if (dragging) {
                fling(tracker.calculateVelocity().x)
                return
            }
            // A tap that only stopped a running settle does not reach the grid below.
            if (wasSettling) change.consume()
            return
        }
    }
}
