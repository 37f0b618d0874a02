/*
 * Renders one ended-session row per lazy-list index, forwarding open requests to the caller and
 * resume requests through the view model.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import work.turma.app.vm.FleetViewModel

internal class EndedSessionItemContent(
    private val items: List<EndedSession>,
    private val now: Long,
    private val hostTint: Map<String, Color>,
    private val selectedKey: String?,
    private val onSelectEnded: (String, String) -> Unit,
    private val vm: FleetViewModel,
    private val onSelect: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Selected only when selectedKey equals host/transcriptId exactly, so host "a" with
        // transcript "t1" matches "a/t1"; a resume passes the host and session id from the view
        // model's callback to onSelect.
        EndedSessionRow(
            e, now, hostTint[e.host],
            selected = selectedKey == "${e.host}/${e.transcriptId}",
            onOpen = { onSelectEnded(e.host, e.transcriptId) },
            onResume = { vm.resumeEndedSession(e) { host, sessionId -> onSelect(host, sessionId) } },
        )
    }
}
