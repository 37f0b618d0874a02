package work.turma.app.vm

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.AttachStatus
import work.turma.app.core.Attachment
import work.turma.app.core.bareKey
import work.turma.app.model.FleetState
import work.turma.app.net.CloneRequest
import work.turma.app.net.LabelRequest
import work.turma.app.net.MigrateRequest
import work.turma.app.net.SummaryRequest
import work.turma.app.ui.EndedKind
import work.turma.app.ui.EndedSession
import work.turma.app.ui.FlatSession
import work.turma.app.net.ResumeRequest
import work.turma.app.net.SpawnRequest
import work.turma.app.net.hubErrorMessage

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

    // The actions. Each one says in [messages] how it went: "✓ …" once the hub took it (and the
    // fleet is read again), else "✗ " with the hub's reason.

    /** Reads files [uris] and stages them on [host] for the next spawn in [repo], listed in [spawnAtt]. */
    fun attachSpawn(host: String, repo: String, uris: List<Uri>) {
        val key = "$host::$repo"
        for (uri in uris) {
            val att = Attachment(key = uri.toString(), name = displayName(uri), size = 0L)
            _spawnAtt.update { it + (key to it[key].orEmpty().filter { a -> a.key != att.key } + att) }
            viewModelScope.launch {
                val result = runCatching {
                    val bytes = withContext(Dispatchers.IO) { readUploadBytes(uri) }
                    bytes.size.toLong() to container.client.api.upload(host, att.name, bytes.toRequestBody()).uploadId
                }
                // Only the entry still listed is updated, so one removed meanwhile stays removed.
                _spawnAtt.update { m ->
                    m + (key to m[key].orEmpty().map { a ->
                        if (a.key != att.key) a
                        else result.fold(
                            { (size, id) -> a.copy(size = size, status = AttachStatus.READY, uploadId = id) },
                            { e -> a.copy(status = AttachStatus.ERROR, error = hubErrorMessage(e) ?: e.message ?: "upload failed") },
                        )
                    })
                }
            }
        }
    }

    /** Drops spawn attachment [key] of [repo] on [host]. */
    fun removeSpawnAttachment(host: String, repo: String, key: String) =
        _spawnAtt.update { m -> m + ("$host::$repo" to m["$host::$repo"].orEmpty().filter { it.key != key }) }

    /** Starts a session in [repo] on [host] with the attachments that finished uploading, which are then cleared. */
    fun spawn(
        host: String, repo: String, prompt: String, label: String, baseRef: String, model: String, mode: String,
        source: String, localModel: String, agentType: String,
    ) {
        val key = "$host::$repo"
        val uploads = _spawnAtt.value[key].orEmpty().filter { it.status == AttachStatus.READY }.map { it.uploadId }
        act("starting a session in ${repo.ifEmpty { "the repos root" }}") {
            container.client.api.spawn(host, SpawnRequest(repo, prompt, label, baseRef, model, mode, source, localModel, agentType, uploads))
            _spawnAtt.update { it - key }
        }
    }

    /** Resumes transcript [tid] on [host] in [cwd] (blank: where it ran). */
    fun resumeTranscript(host: String, tid: String, cwd: String) =
        act("resuming the transcript") { container.client.api.resumeTranscript(host, tid, ResumeRequest(cwd)) }

    fun prune(host: String, repo: String) = act("pruning $repo") { container.client.api.prune(host, repo) }

    /** Deletes [repo] from [host], pending under [repoDeleteKey] meanwhile. */
    fun deleteRepo(host: String, repo: String) =
        hold(repoDeleteKey(host, repo), "delete", "deleting $repo") { container.client.api.deleteRepo(host, repo) }

    fun restartAgent(key: String) = act("restarting ${key.bareKey()}'s agent") { container.client.api.restartAgent(key) }

    /** Clones [repo] onto [host] from git source [target] (null: the host's default). */
    fun clone(host: String, repo: String, target: String?) =
        act("cloning $repo") { container.client.api.clone(host, CloneRequest(repo, target)) }

    fun stopSession(host: String, branch: String) = branchAct(host, branch, "stop", "stopping $branch")
    fun removeSession(host: String, branch: String) = branchAct(host, branch, "remove", "removing $branch")
    fun uiStart(host: String, branch: String) = branchAct(host, branch, "ui-start", "starting the UI of $branch")
    fun uiOpen(host: String, branch: String) = branchAct(host, branch, "ui-open", "opening the UI of $branch")
    fun uiStop(host: String, branch: String) = branchAct(host, branch, "ui-stop", "stopping the UI of $branch")

    /** Hard-kills session [id] on [host]; a queued one is cancelled. */
    fun kill(host: String, id: String) = sessionAct(host, id, "kill")
    fun start(host: String, id: String) = sessionAct(host, id, "start")
    fun restart(host: String, id: String) = sessionAct(host, id, "restart")
    fun resume(host: String, id: String) = sessionAct(host, id, "resume")
    fun delete(host: String, id: String) = sessionAct(host, id, "delete")

    /** Moves session [id] from [host] to host [target]. */
    fun migrate(host: String, id: String, target: String) =
        hold(sessKey(host, id), "migrate", "moving $id") { container.client.api.migrate(host, id, MigrateRequest(target)) }
    fun migrateSession(s: FlatSession, target: String) = migrate(s.host, s.session.id, target)
    fun setSummary(host: String, id: String, summary: String) =
        act("saving the summary of $id") { container.client.api.setSummary(host, id, SummaryRequest(summary)) }
    fun setSessionLabel(host: String, id: String, label: String) =
        act("renaming $id") { container.client.api.setLabel(host, id, LabelRequest(label)) }

    private val _prioritized = MutableStateFlow<Set<String>>(emptySet())
    /** The keys ("host/id") of the sessions the operator put first in the sessions tab. */
    val prioritized: StateFlow<Set<String>> = _prioritized
    fun setPrioritizedSession(key: String, on: Boolean) = _prioritized.update { if (on) it + key else it - key }

    /** Resumes ended session [e]: a resumable transcript runs anew, else the session itself is
     *  resumed and [onResumed] gets its host and id. */
    fun resumeEndedSession(e: EndedSession, onResumed: (String, String) -> Unit) {
        if (e.kind == EndedKind.RESUMABLE) return resumeTranscript(e.host, e.transcriptId, e.cwd)
        resume(e.host, e.id)
        onResumed(e.host, e.id)
    }

    private fun branchAct(host: String, branch: String, action: String, what: String) =
        act(what) { container.client.api.branchAction(host, branch, action) }

    private fun sessionAct(host: String, id: String, kind: String) =
        hold(sessKey(host, id), kind, "$kind of $id") { container.client.api.sessionAction(host, id, kind) }

    private fun act(what: String, call: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { _messages.tryEmit("✓ $what…"); container.fleet.nudge() }
                .onFailure { _messages.tryEmit("✗ ${hubErrorMessage(it) ?: "$what failed"}") }
        }
    }

    /** Like [act], but shown in [pending] as [kind] under [key] until the next fleet read after it (at most 15 s). */
    private fun hold(key: String, kind: String, what: String, call: suspend () -> Unit) {
        viewModelScope.launch {
            _pending.update { it + (key to SessPending(kind, System.currentTimeMillis())) }
            try {
                call()
                val next = launch(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(15_000L) { container.fleet.state.drop(1).first() } }
                container.fleet.nudge()
                next.join()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.tryEmit("✗ ${hubErrorMessage(e) ?: "$what failed"}")
            } finally {
                _pending.update { it - key }
            }
        }
    }

    private fun displayName(uri: Uri): String = runCatching {
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

    companion object {
        private fun sessKey(owner: String, id: String) = "$owner::$id"

        /** The [pending] key of a repo delete. */
        fun repoDeleteKey(owner: String, name: String) = "$owner::repo-delete::$name"

        /** The kind of the action in flight for session [id] on host [owner], or null. */
        fun sessPending(map: Map<String, SessPending>, owner: String, id: String): String? =
            map[sessKey(owner, id)]?.kind
    }
}
