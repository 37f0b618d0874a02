package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

private class KillSessionAction(
    private val vm: FleetViewModel,
    private val flat: FlatSession,
) : () -> Unit {
    /**
     * Sends host and session id together, as vm.kill takes both.
     */
    override fun invoke() {
        vm.kill(flat.host, flat.session.id)
    }
}
