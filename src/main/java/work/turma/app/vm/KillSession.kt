package work.turma.app.vm

/**
 * Hard-kill the session through the hub's "kill" session action.
 */
suspend fun ChatViewModel.killSession() {
    // Failures from the hub call reach the caller because nothing is caught here.
    client.api.sessionAction(host, sessionId, "kill")
}
