/*
 * Serializable holder of state, at and error values; every field has a default, so missing keys
 * still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptureSetup(
  val state: String = "",
  val at: Long = 0,
  val error: String = ""
)
