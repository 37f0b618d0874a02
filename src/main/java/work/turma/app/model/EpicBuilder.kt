/*
 * Carries one serializable record of text fields and two Long timestamps.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Defaults of empty text, zero or "queued" let decoding accept input that lacks any field.
 */
@Serializable
data class EpicBuilder(
    val id: String = "",
    val siteKey: String = "",
    val title: String = "",
    val idea: String = "",
    val state: String = "queued",
    val host: String = "",
    val repo: String = "",
    val epicKey: String = "",
    val error: String = "",
    val startedAt: Long = 0L,
    val updatedAt: Long = 0L,
)
