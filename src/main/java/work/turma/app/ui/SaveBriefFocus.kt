package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** The brief focus's save action; it runs [saveBriefFocus] with these arguments. */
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
