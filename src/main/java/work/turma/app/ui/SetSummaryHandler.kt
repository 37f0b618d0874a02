/*
 * Function object that sends an entered summary to FleetViewModel for this session's host and id.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Sets this session's summary.
internal class SetSummaryHandler(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : (String) -> Unit {
    override fun invoke(summary: String) {
        vm.setSummary(session.flat.host, session.flat.session.id, summary)
    }
}
