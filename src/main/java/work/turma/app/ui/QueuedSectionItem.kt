/*
 * Header row for the queued group in a lazy list, with the queued count.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.QueuedSectionItem(queued: List<FlatSession>) {
    // The count is the list size, so two sessions give "Queued (2)".
    SectionLabel(
        "Queued (${queued.size})",
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
    )
}
