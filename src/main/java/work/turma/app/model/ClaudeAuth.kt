/*
 * Serializable holder of three auth flags and a nullable refreshExpiresAt; every field has a
 * default, so absent keys still decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ClaudeAuth(
  val present: Boolean = false,
  val needsLogin: Boolean = false,
  val expiringSoon: Boolean = false,
  val refreshExpiresAt: Long? = null
)
