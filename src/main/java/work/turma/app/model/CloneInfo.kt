/*
 * Carries one clone's repo, name, status, error, start time and progress as strings.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with keys missing.
 */
@Serializable
data class CloneInfo(
    val repo: String = "",
    val name: String = "",
    val status: String = "",
    val error: String = "",
    val startedAt: String = "",
    val progress: String = "",
)
