/*
 * Captures a snapshot of the session lists, filter values, view models and selection callbacks. As
 * a function of LazyListScope, it can be passed wherever a lazy list content block is expected. On
 * each invocation it forwards everything, unchanged, to sessionsListItems together with the
 * receiving scope.
 */
package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import work.turma.app.core.HistorySection
import work.turma.app.model.FleetState
import work.turma.app.vm.FleetViewModel

/**
 * Builds the sessions list from the captured lists and state.
 */
class SessionsListContent(
    val lists: SessionLists,
    val active: List<RankedSession>,
    val review: List<RankedSession>,
    val idleList: List<RankedSession>,
    val queued: List<FlatSession>,
    val sleeping: List<RankedSession>,
    val ended: List<EndedSession>,
    val section: HistorySection,
    val archived: List<*>,
    val query: String,
    val loading: State<*>,
    val now: Long,
    val hostTint: Map<String, Color>,
    val model: FleetViewModel,
    val host: String?,
    val onSelect: (String, String) -> Unit,
    val endedOpen: MutableState<Boolean>,
    val onSelectEnded: (String, String) -> Unit,
    val fleet: State<FleetState>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The argument order must match sessionsListItems parameter for parameter, with the scope
        // last. Swapping two lists of the same type would still compile but would fill the wrong
        // section.
        sessionsListItems(lists, active, review, idleList, queued, sleeping, ended, section, archived, query, loading, now, hostTint, model, host, onSelect, endedOpen, onSelectEnded, fleet, scope)
    }
}
