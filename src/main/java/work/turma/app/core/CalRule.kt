package work.turma.app.core

// Recurrence rule fields: FREQ, INTERVAL, BYDAY, BYMONTHDAY, n-th weekday, UNTIL, COUNT.
data class CalRule(
  val freq: String,
  val interval: Int = 1,
  val byDay: List<String>? = null,
  val byMonthDay: Int? = null,
  val byWeekday: CalNth? = null,
  val until: String? = null,
  val count: Int? = null,
)
