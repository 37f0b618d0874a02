/*
 * Draws a history row for the search match at a given index in a lazy list, marking the currently
 * selected match.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import work.turma.app.model.SearchMatch

internal class SearchMatchRowContent(
    private val items: List<SearchMatch>,
    private val selectedKey: String?,
    private val onSelectEnded: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row is selected when selectedKey equals "host/transcriptId", for example "a/t1". A
        // null selectedKey never matches, and the callback is rebuilt only when onSelectEnded or
        // item changes.
        HistoryMatchRow(
            match = item,
            selected = selectedKey == "${item.host}/${item.transcriptId}",
            onSelectEnded = remember(onSelectEnded, item) { { selectEndedAction(onSelectEnded, item) } },
        )
    }
}
