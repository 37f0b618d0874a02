package work.turma.app.model

import kotlinx.serialization.Serializable

/** A history search hit: the host and transcript it was found in, and the matching [text]. */
@Serializable
data class SearchMatch(
    val host: String = "",
    val transcriptId: String = "",
    val text: String = "",
)
