/*
 * Draws the clickable header row for the ended-sessions group in a lazy list. The open/closed flag
 * lives in a caller-owned MutableState: this header reads it to choose the chevron and flips it
 * when tapped.
 */
package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EndedSessionsHeader(
    endedOpen: MutableState<Boolean>,
    ended: List<EndedSession>,
) {
    // Reading the value during composition makes this header recompose whenever the flag changes,
    // so the chevron follows it.
    val open = endedOpen.value
    // Keyed on the state object, so the same lambda is reused across recompositions and is rebuilt
    // only if a different state is passed in.
    val toggleEndedOpen: () -> Unit = remember(endedOpen) { { endedOpen.value = !endedOpen.value } }
    // Clickable comes before padding, so the padded area is also tappable.
    Row(
        modifier =
            Modifier.fillMaxWidth().clickable(onClick = toggleEndedOpen).padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The content description is null because the label beside it carries the text.
        Icon(
            if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Counts every ended session passed in, open or not; three sessions give "Ended sessions
        // (3)".
        SectionLabel("Ended sessions (${ended.size})")
    }
}
