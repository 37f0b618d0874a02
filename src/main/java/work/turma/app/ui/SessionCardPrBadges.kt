/*
 * Emits one PrBadge per entry in session.prs, in order; an empty list emits nothing.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import work.turma.app.model.SessionInfo

@Composable
internal fun FlowRowScope.SessionCardPrBadges(session: SessionInfo) {
    session.prs.forEach { pr -> PrBadge(pr) }
}
