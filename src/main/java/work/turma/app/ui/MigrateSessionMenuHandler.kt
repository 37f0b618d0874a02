package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Migrates this session to the target host.
internal class MigrateSessionMenuHandler(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : (String) -> Unit {
    /**
     * Same call as MigrateSessionHandler; the target host is forwarded unchanged.
     */
    override fun invoke(targetHost: String) {
        vm.migrate(session.flat.host, session.flat.session.id, targetHost)
    }
}
