package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import work.turma.app.core.HistorySection
import work.turma.app.vm.FleetViewModel

/**
 * Builds the sessions list from the captured lists and state.
 */
class SessionsListContent(
    val lists: SessionLists,
    val running: List<*>,
    val waiting: List<*>,
    val idle: List<*>,
    val pending: List<*>,
    val stale: List<*>,
    val recent: List<*>,
    val section: HistorySection,
    val archived: List<*>,
    val query: String,
    val loading: State<*>,
    val now: Long,
    val counts: Map<*, *>,
    val model: FleetViewModel,
    val host: String?,
    val onResumed: Function2<*, *, *>,
    val selected: MutableState<*>,
    val onBack: Function2<*, *, *>,
    val online: State<*>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Everything captured is passed by position with the scope last. The now value is fixed
        // when this object is built, so times shown stay the same until it is rebuilt.
        sessionsListItems(lists, running, waiting, idle, pending, stale, recent, section, archived, query, loading, now, counts, model, host, onResumed, selected, onBack, online, scope)
    }
}
