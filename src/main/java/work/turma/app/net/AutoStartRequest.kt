/*
 * Serializable payload carrying one boolean enabled flag as its entire content.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AutoStartRequest(val enabled: Boolean)
