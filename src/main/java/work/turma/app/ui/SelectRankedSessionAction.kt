/*
 * Binds one ranked session so a no-argument call passes its host and session id to the select
 * callback.
 */
package work.turma.app.ui

internal class SelectRankedSessionAction(
    private val onSelect: (String, String) -> Unit,
    private val session: RankedSession,
) : () -> Unit {
    override fun invoke() {
        onSelect(session.flat.host, session.flat.session.id)
    }
}
