/*
 * Session-actions callback that stores the given host and session as one pair in the shared state,
 * replacing any earlier pair.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState
import work.turma.app.model.SessionInfo

internal class ActionsIconHandler(
    private val actionsForDelegate: MutableState<Pair<String, SessionInfo>?>
) : (String, SessionInfo) -> Unit {
    override fun invoke(host: String, s: SessionInfo) {
        actionsForDelegate.value = host to s
    }
}
