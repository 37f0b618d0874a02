package work.turma.app.model

import kotlinx.serialization.Serializable

/** One archived transcript: its id, the repo it ran in and its summary. */
@Serializable
data class ArchiveSession(
    val transcriptId: String = "",
    val repo: String = "",
    val summary: String = "",
)
