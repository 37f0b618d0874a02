/*
 * Shows the placeholder line for an empty active group, pointing the user to whichever other group
 * still has sessions.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NoActiveSessionsText(
    private val review: List<RankedSession>,
    private val idle: List<RankedSession>,
    private val sleeping: List<RankedSession>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text =
                when {
                    // Branches are checked in order, so review wins over idle and idle over
                    // sleeping; an empty review list with one idle and one sleeping session points
                    // to Idle below. Only when all three lists are empty does the text stop at "No
                    // active sessions."
                    review.isNotEmpty() -> "No active sessions. See Ready for review above."
                    idle.isNotEmpty() -> "No active sessions. See Idle below."
                    sleeping.isNotEmpty() -> "No active sessions. See Sleeping below."
                    else -> "No active sessions."
                },
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
