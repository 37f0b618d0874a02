package work.turma.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// fallback for unknown block types.
@SerialName("__unknown")
@Serializable
data class UnknownBlock(val ignored: String = "") : Block()
