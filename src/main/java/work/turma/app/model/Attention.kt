package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Attention state, with optional timestamps, reason and hint.
 */
@Serializable
data class Attention(
    val state: String = "",
    val since: Long? = null,
    val eta: Long? = null,
    val why: String? = null,
    val hint: AttentionHint? = null,
)
