/*
 * Renders the heading for the ready-for-review group of a lazy list, labelled with how many
 * sessions await review.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReviewSectionLabel(
    private val review: List<RankedSession>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Uses the same padding as the active heading, and the count is read from the list each
        // time this composes.
        SectionLabel(
            "Ready for review (${review.size})",
            Modifier.padding(top = 6.dp, bottom = 2.dp)
        )
    }
}
