package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** Hands a landed settings save to the drafts; it runs [adoptStoredSettings] with these arguments. */
class AdoptStoredSettings(
    val title: Draft,
    val role: Draft,
    val zone: Draft,
    val off: Draft,
    val time: Draft,
    val enabled: Draft,
    val stored: MeetingsViewModel.Stored,
    val onSaved: (MeetingsViewModel.Stored) -> Unit,
    val countries: Draft,
    val names: Draft,
    val label: Draft,
    val lead: Draft,
    val days: Draft,
    val model: Draft,
) : Function0<Unit> {
    /**
     * Arguments go to adoptStoredSettings in its parameter order. Twelve of them are Draft, so
     * swapping two still compiles and quietly passes one draft in place of another.
     */
    override fun invoke() = adoptStoredSettings(title, role, zone, off, time, enabled, stored, onSaved, countries, names, label, lead, days, model)
}
