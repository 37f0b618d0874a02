package work.turma.app.model

import kotlinx.serialization.Serializable

/** A pull request a session opened: its number, link and state ("open", "merged", "closed"). */
@Serializable
data class PrInfo(
    val number: Int = 0,
    val url: String = "",
    val state: String = "",
)
