package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Migrates this session to the target host.
internal class MigrateSessionHandler(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : (String) -> Unit {
    /**
     * The bound session supplies the source host and id; the caller gives only the target.
     */
    override fun invoke(targetHost: String) {
        vm.migrate(session.flat.host, session.flat.session.id, targetHost)
    }
}
