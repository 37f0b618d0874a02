package work.turma.app.ui

import androidx.compose.runtime.MutableState

/**
 * Passes the two strings it gets, together with the captured states, on to sessionsFilterChanged.
 */
class SessionsFilterCallback(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>
) : Function2<String?, String?, Unit> {
    /**
     * Both strings may be null and are passed through unchecked.
     */
    override fun invoke(deviceId: String?, repo: String?) {
        // Arguments go by position, seven states first, so reordering the constructor changes
        // which state sessionsFilterChanged receives.
        sessionsFilterChanged(firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, deviceId, repo)
    }
}
