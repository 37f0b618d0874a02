package work.turma.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import work.turma.app.core.BoardSite
import work.turma.app.model.JiraTicket

/** A drag in progress: the live pointer position and the column it is currently over. */
internal data class DragState(
  val site: BoardSite,
  val ticket: JiraTicket,
  val fromCat: String,
  val pointer: Offset,
  val size: IntSize,
  val overCat: String?,
)
