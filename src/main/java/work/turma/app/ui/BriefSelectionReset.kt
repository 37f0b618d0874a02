package work.turma.app.ui

import androidx.compose.runtime.MutableState

/** Clears the selected id held by the brief detail. */
internal class BriefSelectionReset(
    private val state: MutableState<String>,
) {
    /**
     * Never suspends. Composables reading this state recompose after the write.
     */
    suspend fun run() {
        state.value = ""
    }
}
