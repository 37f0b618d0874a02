package work.turma.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * PR badges of an ended session, laid out inside a flow row.
 */
internal class EndedSessionPrBadges(
    internal val session: EndedSession
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        val it = session;
        // Badges follow the order of session.prs; an empty list draws nothing.
        for (pr in it.prs) PrBadge(pr);
    }
}
