package work.turma.app.core

import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoDeleteInfo
import work.turma.app.model.RepoInfo

// Pure view-model helpers for deleting and pruning repos. No Android framework
// here.
object RepoDelete {

    // The first-listed delete record for `repo`, or null when there is none.
    fun record(
        agent: AgentInfo,
        repo: String,
    ): RepoDeleteInfo? = agent.repoDeletes?.firstOrNull { it.repo == repo }

    // A delete is "live" while it is syncing or deleting.
    fun live(r: RepoDeleteInfo?): Boolean = r?.status == "syncing" || r?.status == "deleting"

    // Button label/disabled: in-flight request OR the record still live.
    fun busy(r: RepoDeleteInfo?, pending: Boolean): Boolean = pending || live(r)

    // Prune is enabled only when the agent is reachable and the repo is not
    // root. It does not depend on the repo-delete capability.
    fun canPrune(
        online: Boolean,
        repo: RepoInfo,
    ): Boolean = online && !repo.root

    // Delete is offered only for an online agent that reports repo deletes,
    // and never for the root repo.
    fun canDelete(
        agent: AgentInfo,
        repo: RepoInfo,
    ): Boolean = agent.online && !repo.root && agent.repoDeletes != null

    const val CONFIRM_MESSAGE =
        "Deletes this repo and its session worktrees from the host. Uncommitted " +
            "changes and unpushed commits or branches in the repo and its worktrees are lost. " +
            "Session transcripts are kept."

    // The row note: the error (or a fallback) on error, otherwise the summary
    // when present, "deleted" when done, nothing otherwise.
    fun note(r: RepoDeleteInfo?): String? =
        when {
            r == null -> null
            // Error takes priority over any summary; a null or blank error falls back to "delete
            // failed", so an error row never shows an empty note.
            r.status == "error" -> r.error?.takeIf { it.isNotBlank() } ?: "delete failed"
            // A non-blank summary wins over the plain "deleted" label, including for syncing or
            // deleting records.
            !r.summary.isNullOrBlank() -> r.summary
            // Done with no summary; any other status without a summary gives no note.
            r.status == "done" -> "deleted"
            else -> null
        }
}
