/*
 * Binds one ranked session to the view model's migrate call, so the callback needs only the target
 * host chosen by its caller.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

internal class MigrateRankedSessionAction(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : (String) -> Unit {
    override fun invoke(targetHost: String) {
        vm.migrate(session.flat.host, session.flat.session.id, targetHost)
    }
}
