/*
 * Serializable payload holding a single boolean enabled flag, nothing else.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AutoMergeRequest(val enabled: Boolean)
