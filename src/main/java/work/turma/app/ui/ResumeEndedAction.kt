package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Resumes the ended session; unless it is resumable, it is also selected.
internal class ResumeEndedAction(
    private val vm: FleetViewModel,
    private val ended: EndedSession,
    private val onSelect: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        resumeEnded(vm, ended)
        // Resume is requested first; only non-resumable entries are then selected, by id rather
        // than transcriptId.
        if (ended.kind != EndedKind.RESUMABLE) onSelect(ended.host, ended.id)
    }
}
