package work.turma.app.ui

import androidx.compose.runtime.MutableState

/**
 * Passes the two strings it gets, together with the captured states, on to sessionsFilterChanged.
 */
class SessionsFilterCallback(
    val device: MutableState<*>,
    val repoState: MutableState<*>,
    val chat: MutableState<*>,
    val ended: MutableState<*>,
    val query: MutableState<*>,
    val matches: MutableState<*>,
    val endedOpen: MutableState<*>
) : Function2<String?, String?, Unit> {
    /**
     * Both strings may be null and are passed through unchecked.
     */
    override fun invoke(deviceId: String?, repo: String?) {
        // Arguments go by position, seven states first, so reordering the constructor changes
        // which state sessionsFilterChanged receives.
        sessionsFilterChanged(device, repoState, chat, ended, query, matches, endedOpen, deviceId, repo)
    }
}
