/*
 * Waits four seconds and then clears the stop-pending flag, returning at once if it is already
 * false.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun clearStopPendingAfterDelay(stopPending: MutableState<Boolean>) {
    if (stopPending.value) {
        delay(4_000)
        stopPending.value = false
    }
}
