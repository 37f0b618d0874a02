/*
 * Renders the heading for the active group of a lazy list, labelled with how many active sessions
 * it holds.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActiveSectionLabel(
    private val active: List<RankedSession>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The count is read from the list each time this composes, so an empty list shows "Active
        // (0)".
        SectionLabel("Active (${active.size})", Modifier.padding(top = 6.dp, bottom = 2.dp))
    }
}
