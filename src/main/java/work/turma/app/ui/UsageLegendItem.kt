package work.turma.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** UsageScreen item body — the legend block (props captured as fields). */
internal class UsageLegendItem(
    private val ordered: List<UsageSeries>,
    private val paint: Map<String, Color>,
    private val prefs: SharedPreferences,
    private val tab: MutableIntState,
    private val hidden: MutableState<Set<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Tab 1 and the Agents tab (2) both get the "Hosts" axis label.
        val axisLabel = if (selectedTab(tab) == 0) "Repos" else "Hosts"
        // Click a legend entry to hide/show it; the second callback hides or shows all series at once.
        val cur = hidden.value
        UsageLegend(axisLabel, ordered, paint, cur, { skey ->
            val next = if (skey in hidden.value) hidden.value - skey else hidden.value + skey
            toggleHidden(prefs, hidden, next)
        }, {
            val keys = ordered.map { it.skey }
            val n = hidden.value
            // If nothing is hidden yet, this hides every series. If all are hidden, it shows them
            // all again. An empty ordered list counts as all hidden and leaves the set unchanged.
            val allHidden = keys.all { it in n }
            val next = if (allHidden) n - keys.toSet() else n + keys
            toggleHidden(prefs, hidden, next)
        })
    }
}
