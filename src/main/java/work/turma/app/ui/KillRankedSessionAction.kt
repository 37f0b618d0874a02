/*
 * Binds one ranked session so a no-argument call kills it through the view model by host and id.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

internal class KillRankedSessionAction(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : () -> Unit {
    override fun invoke() {
        vm.kill(session.flat.host, session.flat.session.id)
    }
}
