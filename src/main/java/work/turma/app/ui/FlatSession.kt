/*
 * Pairs one SessionInfo with its host's details.
 */
package work.turma.app.ui

import work.turma.app.model.SessionInfo

/**
 * terminalOnline defaults to true when the caller omits it.
 */
data class FlatSession(
  val host: String,
  val device: String,
  val online: Boolean,
  val hostLastSeen: Long,
  val session: SessionInfo,
  val terminalOnline: Boolean = true,
)
