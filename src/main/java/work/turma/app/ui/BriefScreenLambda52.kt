package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** Callback lambda wrapper for a lambda body of the BriefScreen file. */
class BriefScreenLambda52(
    val `$titleDraft`: Draft,
    val `$labels`: Map<String, Int>,
    val `$meetingsVm`: MeetingsViewModel,
    val `$meetingId`: String,
    val `$notesDraft`: Draft,
) : Function0<Unit> {
    /**
     * `$titleDraft` and `$notesDraft` share a type, so swapping them compiles without error.
     */
    override fun invoke() = briefScreenLambda52(`$titleDraft`, `$labels`, `$meetingsVm`, `$meetingId`, `$notesDraft`)
}
