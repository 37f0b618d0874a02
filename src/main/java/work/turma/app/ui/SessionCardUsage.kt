/*
 * Emits a run of muted one-line texts into a flow row, each shown only when its data is present.
 * Ages for creation, stop and last activity all go through ageStr with the same now, and a token
 * summary follows with output count and models.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import work.turma.app.core.ageStr
import work.turma.app.model.SessionInfo

/** Created { +stopped } · active <ago> · tokens · models. */
@Composable
internal fun FlowRowScope.SessionCardUsage(session: SessionInfo, now: Long, muted: Color) {
    // Blank timestamps count as absent, so no row with an empty age is shown.
    val created = session.createdAt.takeIf { it.isNotBlank() }
    if (created != null) {
        Text("created ${ageStr(created, now)}", color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
    val stopped = session.stoppedAt.takeIf { it.isNotBlank() }
    if (stopped != null) {
        Text("· stopped ${ageStr(stopped, now)}", color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
    // A null usage skips both the activity age and the token line.
    session.usage?.let { usage ->
        val activeAt = usage.lastActivity.takeIf { it.isNotBlank() }
        if (activeAt != null) {
            Text("· active ${ageStr(activeAt, now)}", color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // Token line only once any tokens were used.
        val total = usage.totals.total.takeIf { it > 0 }
        // A total of zero hides the line even when models are listed.
        if (total != null) {
            Text(
                "· ${fmtTokens(total)} (${fmtTokens(usage.totals.output)} out) · ${shortModels(usage.models)}",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}
