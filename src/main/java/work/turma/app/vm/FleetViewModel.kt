package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.Attachment
import work.turma.app.model.FleetState

/**
 * The dashboard: the shared fleet snapshot, the stored org filter, and the per-item actions in
 * flight.
 */
class FleetViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as TurmaApplication).container

    /** The shared fleet snapshot. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** The stored org/group filter (empty = all orgs). */
    val orgFilter: StateFlow<Set<String>> get() = container.org.stored

    /** A per-item action sent and not yet seen through: its [kind] ("kill", "start", …) and when. */
    data class SessPending(val kind: String, val at: Long)

    /** Actions in flight, keyed by [sessKey] for sessions and [repoDeleteKey] for repo deletes. */
    private val _pending = MutableStateFlow<Map<String, SessPending>>(emptyMap())
    val pending: StateFlow<Map<String, SessPending>> = _pending

    /** True while a manual refresh is waiting for the next fleet read. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /** Spawn attachments, keyed by "host::repo". */
    private val _spawnAtt = MutableStateFlow<Map<String, List<Attachment>>>(emptyMap())
    val spawnAtt: StateFlow<Map<String, List<Attachment>>> = _spawnAtt

    /** One-shot notices for the snackbar. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    /** Start the shared fleet poller. */
    fun start() = container.fleet.start()

    /** Re-read the fleet now; [refreshing] holds until the next snapshot lands (at most 15 s). */
    fun refresh(): Job = viewModelScope.launch {
        if (_refreshing.value) return@launch
        _refreshing.value = true
        try {
            // Subscribed before the nudge, so a fast answer is not missed.
            val next = launch(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(15_000L) { container.fleet.state.drop(1).first() } }
            container.fleet.nudge()
            next.join()
        } finally {
            _refreshing.value = false
        }
    }

    companion object {
        private fun sessKey(owner: String, id: String) = "$owner::$id"

        /** The [pending] key of a repo delete. */
        fun repoDeleteKey(owner: String, name: String) = "$owner::repo-delete::$name"

        /** The kind of the action in flight for session [id] on host [owner], or null. */
        fun sessPending(map: Map<String, SessPending>, owner: String, id: String): String? =
            map[sessKey(owner, id)]?.kind
    }
}
