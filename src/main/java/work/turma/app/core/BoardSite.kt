package work.turma.app.core

import work.turma.app.model.JiraTicket
import work.turma.app.model.RepoOption

/**
 * One site's board state. Callers must pass online, error, fetchedAt and tickets; picker lists
 * default to empty, and the DSH and Qwen flags default to false.
 */
data class BoardSite(
    val siteKey: String,
    val site: String,
    val orgName: String = "",
    /** Origin that surfaced this site; defaults to "jira". */
    val source: String = "jira",
    val online: Boolean,
    val error: String?,
    val fetchedAt: String,
    val tickets: List<JiraTicket>,
    /** Org repos for the dispatch picker (empty until loaded). */
    val repoOptions: List<RepoOption> = emptyList(),
    /** Hosts available for dispatch on this site. */
    val hostOptions: List<HostOption> = emptyList(),
    /** Channel models with their defaults and allowed sets. */
    val models: BoardModels = BoardModels(),
    /** Whether this site's org can publish DSH sessions. */
    val dshAvailable: Boolean = false,
    /** Whether this site's org can publish Qwen launches. */
    val qwenAvailable: Boolean = false,
)
