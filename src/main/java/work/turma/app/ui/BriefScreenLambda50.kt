package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** Callback lambda wrapper for a lambda body of the BriefScreen file. */
class BriefScreenLambda50(
    val `$labels`: Map<String, Int>,
    val `$titleDraft`: Draft,
    val `$notesDraft`: Draft,
    val `$meetingsVm`: MeetingsViewModel,
    val `$meetingId`: String,
    val `$dateDraft`: Draft,
    val `$timeDraft`: Draft,
) : Function0<Unit> {
    /**
     * Four arguments are Draft, so a swapped date, time, title or notes draft still compiles.
     */
    override fun invoke() = briefScreenLambda50(`$labels`, `$titleDraft`, `$notesDraft`, `$meetingsVm`, `$meetingId`, `$dateDraft`, `$timeDraft`)
}
