/*
 * Holds one calendar range's events, holidays and host notices alongside loading, error and
 * truncation status.
 */
package work.turma.app.core

import work.turma.app.model.CalendarEvent
import work.turma.app.model.CalendarHost
import work.turma.app.model.Holiday

/**
 * Every field has a default, so CalRange() has no lists or host rows and all flags false.
 */
data class CalRange(
  val events: List<CalendarEvent> = emptyList(),
  val holidays: List<Holiday> = emptyList(),
  val notices: List<HostNotice> = emptyList(),
  val loading: Boolean = false,
  val err: String = "",
  val truncated: Boolean = false,
  val have: Boolean = false,
  val hostRows: Map<String, CalendarHost> = emptyMap(),
)
