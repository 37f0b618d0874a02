package work.turma.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Waits on [awaitSlotTap] for the tap that began with [down], within the touch slop. */
internal suspend fun AwaitPointerEventScope.weekGridUp(down: PointerInputChange): PointerInputChange =
    awaitSlotTap(down, viewConfiguration.touchSlop)
