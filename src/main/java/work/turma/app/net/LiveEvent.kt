package work.turma.app.net

import work.turma.app.model.AgentRow
import work.turma.app.model.TailEntry
import work.turma.app.model.TurnStatus

/**
 * One decoded event from the live stream. Tail carries transcript [TailEntry]s,
 * Turn the turn text with an optional [TurnStatus] and its agents, Watch only
 * "armed", and Connected the connection state.
 */
sealed interface LiveEvent {
  /**
   * seed defaults to false unless the producer sets it.
   */
  data class Tail(val entries: List<TailEntry>, val seed: Boolean = false) : LiveEvent
  /**
   * A Turn built without agents gets an empty list, never null.
   */
  data class Turn(val text: String, val status: TurnStatus?, val agents: List<AgentRow> = emptyList()) : LiveEvent
  data class Watch(val armed: Boolean) : LiveEvent
  data class Connected(val up: Boolean) : LiveEvent
}
