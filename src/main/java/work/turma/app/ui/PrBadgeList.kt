package work.turma.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import work.turma.app.model.PrInfo

/**
 * A badge for each PR, laid out inside a flow row.
 */
internal class PrBadgeList(
    internal val prs: List<PrInfo>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        val it = prs;
        // One badge per entry in list order, duplicates included; empty draws nothing.
        for (pr in it) PrBadge(pr);
    }
}
