package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

/** UsageScreen item body — the UsageRow block (props captured as fields). */
internal class UsageRowItem(
    private val rows: List<UsageSeries>,
    private val paint: Map<String, Color>,
    private val maxTotal: Long,
    private val tab: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemInScope: LazyItemScope, i: Int) {
        // i must be a valid index into rows.
        val r = rows[i]
        // The accent stripe previews the series' chart colour on the Repos/Hosts tabs;
        // the Agents tab uses the neutral primary colour.
        val stripe =
            if (selectedTab(tab) < 2) (paint[r.skey] ?: MaterialTheme.colorScheme.primary)
            else MaterialTheme.colorScheme.primary
        // The bar fraction is this row's share of the largest total, e.g. 30 / 120 = 0.25. If
        // maxTotal is 0, the Double division gives NaN or Infinity rather than throwing.
        UsageRow(r.label, r.today, r.total, r.total.toDouble() / maxTotal.toDouble(), stripe, r.cache)
    }
}
