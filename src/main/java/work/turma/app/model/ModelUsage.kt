package work.turma.app.model

import kotlinx.serialization.Serializable

/** Tokens spent on one model, as a full model id such as "claude-sonnet-4-20250514". */
@Serializable
data class ModelUsage(
    val model: String = "",
    val total: Long = 0,
)
