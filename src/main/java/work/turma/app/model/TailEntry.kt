package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One transcript entry: its [id] (stable across frames), the speaker's [role], who wrote it
 * ([origin], empty for the operator) and its [blocks] in order.
 */
@Serializable
data class TailEntry(
    val id: String = "",
    val role: String = "",
    val origin: String = "",
    val blocks: List<Block> = emptyList(),
)
