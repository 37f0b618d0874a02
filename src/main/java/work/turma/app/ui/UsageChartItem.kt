/*
 * Adapts UsageChart into a lazy-list item body whose inputs are fixed at construction.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** UsageScreen item body — the UsageChart (props captured as fields). */
internal class UsageChartItem(
    private val visible: List<UsageSeries>,
    private val paint: Map<String, Color>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The item scope is ignored; only the captured series and colour map reach the chart.
        UsageChart(visible, paint)
    }
}
