/*
 * Renders the refresh button's content from a Boolean state, switching between a small spinner and
 * the refresh icon.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Refresh button content: a spinner while refreshing, the refresh icon otherwise
internal class FleetScreenRefreshIcon(
    val refreshing: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading refreshing.value during composition subscribes this content, so it recomposes
        // when the flag flips.
        if (refreshing.value) {
            // The explicit 20dp size and 2dp stroke keep the spinner smaller than the indicator's
            // default size.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
            )
        }
    }
}
