package work.turma.app.ui

import work.turma.app.vm.MeetingsViewModel

/** The daily meeting's save action; it runs [saveMeetingSchedule] with these arguments. */
class SaveMeetingSchedule(
    val seqs: Map<String, Int>,
    val title: Draft,
    val zone: Draft,
    val vm: MeetingsViewModel,
    val siteKey: String,
    val days: Draft,
    val time: Draft,
) : Function0<Unit> {
    /**
     * Four arguments are Draft, so a swapped title, zone, days or time draft still compiles.
     */
    override fun invoke() = saveMeetingSchedule(seqs, title, zone, vm, siteKey, days, time)
}
