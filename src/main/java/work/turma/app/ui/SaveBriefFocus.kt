package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** Callback lambda wrapper for a lambda body of the BriefScreen file. */
class SaveBriefFocus(
    val role: Draft,
    val seqs: Map<String, Int>,
    val vm: MeetingsViewModel,
    val siteKey: String,
    val names: Draft,
) : Function0<Unit> {
    /**
     * role and names share a type, so swapping them compiles without error.
     */
    override fun invoke() = saveBriefFocus(role, seqs, vm, siteKey, names)
}
