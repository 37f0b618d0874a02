package work.turma.app.ui

import work.turma.app.AppContainer
import work.turma.app.net.InputRequest

/** Sends one input message, ignoring any failure. */
suspend fun sendInputQuietly(
    container: AppContainer,
    host: String,
    sessionId: String,
    body: String,
) {
    // Failures are dropped, so the caller cannot tell whether the input arrived.
    runCatching { container.client.api.sendInput(host, sessionId, InputRequest(body)) }
}
