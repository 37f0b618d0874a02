package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import work.turma.app.core.TriageEntry
import work.turma.app.model.FleetState
import work.turma.app.vm.BriefViewModel
import work.turma.app.vm.MeetingsViewModel

/** The open triage entry as a composable body; it draws [triageDetail] with these arguments. */
class TriageDetail(
    val modifier: Modifier,
    val entry: TriageEntry,
    val query: String,
    val nowMs: Long,
    val fleetState: FleetState,
    val briefVm: BriefViewModel,
    val meetingsVm: MeetingsViewModel,
    val onOpen: (String) -> Unit,
    val focused: TriageEntry,
    val onSelect: (TriageEntry) -> Unit,
    val onClose: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * entry and focused are both TriageEntry, and changed, changed1 and p2 are all
     * Int. A reordered argument list still compiles, so keep it matching triageDetail.
     */
    override fun invoke(p1: Composer, p2: Int) = triageDetail(modifier, entry, query, nowMs, fleetState, briefVm, meetingsVm, onOpen, focused, onSelect, onClose, changed, changed1, p1, p2)
}
