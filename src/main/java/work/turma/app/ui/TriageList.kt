package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import work.turma.app.core.TriageEntry
import work.turma.app.core.TriageFilter
import work.turma.app.model.FleetState

/** The meetings tab's triage list as a composable body; it draws [triageList] with these arguments. */
class TriageList(
    val modifier: Modifier,
    val fleetState: FleetState,
    val items: List<TriageEntry>,
    val labels: Map<String, Int>,
    val counts: Map<TriageFilter, Int>,
    val selected: Set<Int>,
    val filter: TriageFilter,
    val query: String,
    val nowMs: Long,
    val tags: Map<Int, Set<String>>,
    val entry: TriageEntry,
    val onFilter: (TriageFilter) -> Unit,
    val onQuery: (String) -> Unit,
    val onSelect: (Int) -> Unit,
    val onOpen: (TriageEntry) -> Unit,
    val onArchive: (Boolean) -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured values come first, then the Composer p1 and the Int p2, matching
     * triageList. changed, changed1 and p2 are all Int, so reordering them compiles
     * without error and passes the wrong value.
     */
    override fun invoke(p1: Composer, p2: Int) = triageList(modifier, fleetState, items, labels, counts, selected, filter, query, nowMs, tags, entry, onFilter, onQuery, onSelect, onOpen, onArchive, changed, changed1, p1, p2)
}
