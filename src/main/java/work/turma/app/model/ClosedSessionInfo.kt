package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * A session that ended and left its transcript behind, so it can be resumed in [cwd]. Every
 * field has a default, so missing keys decode without error.
 */
@Serializable
data class ClosedSessionInfo(
    val id: String = "",
    val transcriptId: String = "",
    val repo: String = "",
    val name: String = "",
    val status: String = "",
    val errorMsg: String = "",
    val endedAt: String = "",
    val prs: List<PrInfo> = emptyList(),
    val cwd: String = "",
    val agentType: String = "",
)
