package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One repo on a host. [root] marks the repos root itself; [resumable] lists the transcripts that
 * can be resumed in it.
 */
@Serializable
data class RepoInfo(
    val name: String = "",
    val root: Boolean = false,
    val resumable: List<ClosedSessionInfo> = emptyList(),
)
