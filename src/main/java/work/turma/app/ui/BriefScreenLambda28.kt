package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import work.turma.app.core.TriageEntry
import work.turma.app.core.TriageFilter
import work.turma.app.model.FleetState

/** Composable lambda wrapper for a lambda body of the BriefScreen file. */
class BriefScreenLambda28(
    val `$modifier`: Modifier,
    val `$fleetState`: FleetState,
    val `$items$iv`: List<TriageEntry>,
    val `$labels$iv`: Map<String, Int>,
    val `$counts$iv`: Map<TriageFilter, Int>,
    val `$selected`: Set<Int>,
    val `$filter`: TriageFilter,
    val `$query`: String,
    val `$nowMs`: Long,
    val `$tags$iv`: Map<Int, Set<String>>,
    val `$entry`: TriageEntry,
    val `$onFilter`: (TriageFilter) -> Unit,
    val `$onQuery`: (String) -> Unit,
    val `$onSelect`: (Int) -> Unit,
    val `$onOpen`: (TriageEntry) -> Unit,
    val `$onClose`: (Boolean) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured values come first, then the Composer p1 and the Int p2, matching
     * briefScreenLambda28. `$changed`, `$changed1` and p2 are all Int, so reordering them compiles
     * without error and passes the wrong value.
     */
    override fun invoke(p1: Composer, p2: Int) = briefScreenLambda28(`$modifier`, `$fleetState`, `$items$iv`, `$labels$iv`, `$counts$iv`, `$selected`, `$filter`, `$query`, `$nowMs`, `$tags$iv`, `$entry`, `$onFilter`, `$onQuery`, `$onSelect`, `$onOpen`, `$onClose`, `$changed`, `$changed1`, p1, p2)
}
