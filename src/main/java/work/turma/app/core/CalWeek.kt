package work.turma.app.core

import work.turma.app.model.CalendarAnswer
import work.turma.app.model.Holiday

// One week's data. cal = null until fetched; hol null until fetched.
data class CalWeek(
    val cal: CalendarAnswer? = null,
    val hol: List<Holiday>? = null,
    val loading: Boolean = false,
    val err: String = "",
    val fails: Int = 0,
)
