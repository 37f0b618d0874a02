/*
 * Holds one ended session with its host, device, online flag and EndedKind.
 */
package work.turma.app.ui

import work.turma.app.model.PrInfo

/**
 * Status, error, end time, PRs, working directory and agent type are optional, defaulting to an
 * empty string, zero or an empty list.
 */
data class EndedSession(
  val host: String,
  val device: String,
  val online: Boolean,
  val kind: EndedKind,
  val id: String,
  val transcriptId: String,
  val repo: String,
  val name: String,
  val status: String = "",
  val errorMsg: String = "",
  val endedAt: String = "",
  val endedMs: Long = 0,
  val prs: List<PrInfo> = emptyList(),
  val cwd: String = "",
  val agentType: String = "",
)
