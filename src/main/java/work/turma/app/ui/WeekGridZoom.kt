package work.turma.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density

/** Zoom gestures over the grid; each gesture is handled by [weekGridZoomGesture]. */
internal fun Modifier.weekGridZoom(
    onZoom: (Float, Boolean) -> Unit,
    hours: State<Float>,
    density: Density,
    scroll: ScrollState,
    hold: MutableState<Pair<Double, Float>>,
    paneDp: Float,
): Modifier = pointerInput(density, paneDp) {
    // Restarted for a new density or pane height; onZoom reads the current zoom setter when called.
    awaitEachGesture { weekGridZoomGesture(onZoom, hours, density, scroll, hold, paneDp) }
}
