package work.turma.app.core

import work.turma.app.model.DailyBrief

/** Briefs split into the shown, running, failed and earlier ones. */
data class BriefPage(
    val shown: DailyBrief?,
    val running: DailyBrief?,
    val failed: DailyBrief?,
    val earlier: List<DailyBrief>,
)
