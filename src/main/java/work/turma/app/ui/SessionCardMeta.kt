package work.turma.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import work.turma.app.core.sessionBranch
import work.turma.app.model.SessionInfo

/** Session id, worktree dir, and branch: scannable mono chips, no prose.
 *  Root sessions have no worktree, so show that instead of a
 *  worktree/branch row. */
@Composable
internal fun FlowRowScope.SessionCardMeta(session: SessionInfo, muted: Color) {
    Text(session.id, color = muted, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, maxLines = 1)
    // A non-root session shows the path's last segment, e.g. "/src/wt-7" gives "wt-7" and
    // "C:\wt\x" gives "x". An empty path or one with a trailing separator gives "–".
    if (session.root) {
        Text("· repos root (no worktree)", color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    } else {
        // Worktree basename only, for either path separator.
        Text(
            "· ${session.worktreePath.substringAfterLast('/').substringAfterLast('\\').ifBlank { "–" }}",
            color = muted, style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A blank branch shows "…" so the chip keeps its place.
        Text(
            "· ${sessionBranch(session).ifBlank { "…" }}",
            color = muted, style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
