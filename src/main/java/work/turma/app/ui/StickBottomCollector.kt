package work.turma.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class StickBottomCollector(
    private val autoScrolling: Array<Boolean>,
    private val stickBottomState: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (canScrollDown, canScrollUp) = value
        // While autoScrolling[0] is set, scroll changes leave the flag untouched.
        if (autoScrolling[0]) return
        // At the top with content below, as before the first scroll to the end, the flag stays as
        // it is.
        if (!canScrollUp && canScrollDown) return
        stickBottomState.value = !canScrollDown
    }
}
