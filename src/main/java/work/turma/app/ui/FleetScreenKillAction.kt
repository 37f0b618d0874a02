/*
 * Wraps the view model's kill as a host-and-session callback, passing only the session's id, not
 * the whole SessionInfo.
 */
package work.turma.app.ui

import work.turma.app.model.SessionInfo
import work.turma.app.vm.FleetViewModel

// Per-session kill action for FleetScreen
internal class FleetScreenKillAction(
    val vm: FleetViewModel,
) : Function2<String, SessionInfo, Unit> {
    override operator fun invoke(host: String, session: SessionInfo) {
        vm.kill(host, session.id)
    }
}
