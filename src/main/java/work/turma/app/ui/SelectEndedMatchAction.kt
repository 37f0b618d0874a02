/*
 * Binds one search match so a no-argument call passes its host and transcript id to the select
 * callback.
 */
package work.turma.app.ui

import work.turma.app.model.SearchMatch

internal class SelectEndedMatchAction(
    private val onSelectEnded: (host: String, id: String) -> Unit,
    private val match: SearchMatch,
) : () -> Unit {
    override fun invoke() {
        onSelectEnded(match.host, match.transcriptId)
    }
}
