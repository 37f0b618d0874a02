/*
 * Note shown when a past-session search finds nothing.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SearchNoMatchItem(query: String) {
    // "  foo " is shown as “foo”.
    HistoryNote("No past sessions mention “${query.trim()}”.")
}
