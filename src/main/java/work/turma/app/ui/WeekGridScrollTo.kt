package work.turma.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Scroll the grid to the minute [scrollTo], less [hourDp], then call [onScrolled]. A negative
 * [scrollTo] does nothing. Each [slot] spans 30 minutes.
 */
internal suspend fun weekGridScrollTo(
    scrollTo: Double,
    scroll: ScrollState,
    density: Density,
    onScrolled: () -> Unit,
    slot: Dp,
    hourDp: Dp,
) {
    if (scrollTo >= 0) {
        // Example: minute 540 is 18 slots; with 40dp slots that is 720dp less hourDp, floored at
        // 0.
        val topPx = density.run { (slot * (scrollTo / 30).toFloat() - hourDp).roundToPx() }.coerceAtLeast(0)
        scroll.animateScrollTo(topPx)
        onScrolled()
    }
}
