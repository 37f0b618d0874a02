package work.turma.app.core

import work.turma.app.model.JiraIssueDetail

/** A jira issue detail fetch outcome:
 *  - [Pending] while the fetch is in flight,
 *  - [Done] with the loaded detail. */
sealed interface IssueFetch {
    /**
     * Pending holds no data, so one shared object serves every fetch.
     */
    object Pending : IssueFetch
    data class Done(val detail: JiraIssueDetail) : IssueFetch
}
