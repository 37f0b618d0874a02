/*
 * Renders LimitsSection as a lazy-list item, feeding it the view model's limits and whether any
 * scoped agents exist.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import work.turma.app.model.AgentInfo
import work.turma.app.vm.UsageViewModel

/** UsageScreen item body — the LimitsSection block (props captured as fields). */
internal class UsageLimitsItem(
    private val ui: UsageViewModel.UsageUi,
    private val scoped: List<AgentInfo>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Only the emptiness of scoped matters here; its entries are not read.
        LimitsSection(limits = ui.limits, anyBackends = scoped.isNotEmpty())
    }
}
