/*
 * Switches a session's model source through the hub: it records a pending memo, calls the API and
 * reports the outcome as a message.
 */
package work.turma.app.vm

import work.turma.app.core.ModelSource
import work.turma.app.net.ModelSourceRequest
import work.turma.app.net.hubErrorMessage

internal suspend fun ChatViewModel.runModelSwitch(source: String) {
    // Asking for the current source sends nothing and sets no memo.
    if (source == _state.value.modelSource) return
    modelSwitch.value = ModelSource.Pending(sessionId, source, System.currentTimeMillis())
    val result = runCatching { client.api.setModelSource(host, sessionId, ModelSourceRequest(source)) }
    if (result.isSuccess) {
        _messages.tryEmit(if (source == "local")
            "✓ switching to the local model…" else "✓ switching back to the subscription…")
        container.fleet.nudge()
    }
    result.onFailure { _messages.tryEmit("✗ ${hubErrorMessage(it) ?: "could not switch model"}") }
    // This line runs on success or failure, because runCatching keeps the API error from throwing.
    modelSwitch.value = ModelSource.afterAttempt(modelSwitch.value, result.isSuccess)
}
