/*
 * Binds one ranked session to the view model's summary setter, so the callback needs only the new
 * summary text.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

internal class SetRankedSummaryAction(
    private val vm: FleetViewModel,
    private val session: RankedSession,
) : (String) -> Unit {
    override fun invoke(summary: String) {
        vm.setSummary(session.flat.host, session.flat.session.id, summary)
    }
}
