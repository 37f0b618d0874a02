/*
 * Function objects that ask FleetViewModel to kill one session by host and session id. One reads
 * them from a RankedSession's flat entry and the other from a FlatSession.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Kills this session.
internal class KillSessionAction(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : () -> Unit {
    override fun invoke() = vm.kill(session.flat.host, session.flat.session.id)
}

private class KillFlatSessionAction(
    private val vm: FleetViewModel,
    private val flat: FlatSession,
) : () -> Unit {
    override fun invoke() {
        vm.kill(flat.host, flat.session.id)
    }
}
