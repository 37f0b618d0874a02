package work.turma.app.ui

import androidx.compose.runtime.MutableState
import work.turma.app.AppContainer

/**
 * Sends the interrupt request; on failure the stop-pending flag is cleared.
 */
suspend fun interruptSessionQuietly(
    container: AppContainer,
    host: String,
    sessionId: String,
    stopPending: MutableState<Boolean>,
) {
    // On success the flag stays set here; only a failed request clears it.
    runCatching { container.client.api.interruptSession(host, sessionId) }
        .onFailure { stopPending.value = false }
}
