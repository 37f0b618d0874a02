/*
 * Lazy-list row that shows a repository name as a small label in the primary colour.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RepoLabel(repo: String) {
    // The name is shown exactly as given. It uses the same 6dp top and 2dp bottom padding as the
    // section headers.
    Text(
        repo,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}
