package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** Callback lambda wrapper for a lambda body of the BriefScreen file. */
class BriefScreenLambda23(
    val `$titleDraft`: Draft,
    val `$agendaDraft`: Draft,
    val `$locationDraft`: Draft,
    val `$dateDraft`: Draft,
    val `$startDraft`: Draft,
    val `$endDraft`: Draft,
    val `$stored`: MeetingsViewModel.Stored,
    val `$onSaved`: (MeetingsViewModel.Stored) -> Unit,
    val `$notesDraft`: Draft,
    val `$attendeesDraft`: Draft,
    val `$linkDraft`: Draft,
    val `$reminderDraft`: Draft,
    val `$recurrenceDraft`: Draft,
    val `$descriptionDraft`: Draft,
) : Function0<Unit> {
    /**
     * Arguments go to briefScreenLambda23 in its parameter order. Twelve of them are Draft, so
     * swapping two still compiles and quietly passes one draft in place of another.
     */
    override fun invoke() = briefScreenLambda23(`$titleDraft`, `$agendaDraft`, `$locationDraft`, `$dateDraft`, `$startDraft`, `$endDraft`, `$stored`, `$onSaved`, `$notesDraft`, `$attendeesDraft`, `$linkDraft`, `$reminderDraft`, `$recurrenceDraft`, `$descriptionDraft`)
}
