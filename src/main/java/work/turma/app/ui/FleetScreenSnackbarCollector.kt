package work.turma.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Shows each emitted message in the snackbar for FleetScreen
internal class FleetScreenSnackbarCollector(
    val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissed, so each message waits for the previous one.
        snackbar.showSnackbar(value)
    }
}
