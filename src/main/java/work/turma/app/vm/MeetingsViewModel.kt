package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import retrofit2.Response
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.CreateMetaFetch
import work.turma.app.core.TranscriptTurn
import work.turma.app.core.meetingDefaultType
import work.turma.app.core.meetingMaybeCreated
import work.turma.app.core.meetingProject
import work.turma.app.core.meetingReviewable
import work.turma.app.core.meetingTicketDescription
import work.turma.app.core.meetingTranscriptTurns
import work.turma.app.model.HolidaySettings
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingArchiveRequest
import work.turma.app.model.MeetingItem
import work.turma.app.model.MeetingReviewRequest
import work.turma.app.model.MeetingTranscriptResponse
import work.turma.app.model.turmaJson
import work.turma.app.model.FleetState
import work.turma.app.net.hubErrorMessage

/**
 * Everything the Meetings screen mutates, held where a composition can never own it: half-typed
 * drafts, in-flight saves, the hub's saved bodies, the transcripts and the capture switch all
 * outlive a recomposition or a rotation.
 */
class MeetingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Constructing this view model under any Application other than TurmaApplication throws
     * ClassCastException here.
     */
    private val container: AppContainer = (app as TurmaApplication).container

    /** Repository data of every paired org. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** Which orgs the reviewer picked in the org switcher, shared with the rest of the app. */
    val orgFilter: StateFlow<Set<String>> get() = container.org.stored

    fun start() = container.fleet.start()

    private val prefs = app.getSharedPreferences(PREFS,
        android.content.Context.MODE_PRIVATE)

    /** Meeting project chosen per paired org, persisted. */
    private val _picks = MutableStateFlow(loadPicks())
    val picks: StateFlow<Map<String, String>> = _picks

    /** The project meeting items would go to on this org. */
    fun projectOf(siteKey: String): String =
        meetingProject(_picks.value[siteKey], (meta.value[siteKey] as? MetaState.Projects)?.projects ?: emptyList())

    /** The state of the issue types of the chosen project (each project has its own scheme);
     *  null while no project is chosen. */
    fun typesOf(siteKey: String): MetaState? {
        val project = projectOf(siteKey)
        // An empty project means none is chosen.
        if (project.isEmpty()) return null
        return meta.value[typesKey(siteKey, project)]
    }

    // region create-field metadata

    private val _meta = MutableStateFlow<Map<String, MetaState>>(emptyMap())
    val meta: StateFlow<Map<String, MetaState>> = _meta
    private val inflight = mutableMapOf<String, Job>()

    /** Make sure this org's create-field metadata is on its way: the meeting project first, then
     *  the chosen project's issue types (a ticket item can be approved with no further visit).
     *  Idempotent; a failed load is asked again. */
    fun ensureMeta(siteKey: String) {
        when (val current = meta.value[siteKey]) {
            null -> load(siteKey, null) { ensureTypes(siteKey) }
            is MetaState.Error -> load(siteKey, null, retry = true) { ensureTypes(siteKey) }
            else -> ensureTypes(siteKey)
        }
    }

    /** Throw away this org's explanation for a failed project load and ask again. */
    fun retryMeta(siteKey: String) {
        _meta.value = _meta.value - siteKey
        load(siteKey, null, retry = true) { ensureTypes(siteKey) }
    }

    /** Types of the currently chosen project; null while no project is chosen, else the load
     *  in flight (if any). */
    fun ensureTypes(siteKey: String): Job? {
        val project = projectOf(siteKey)
        if (project.isEmpty()) return null
        val key = typesKey(siteKey, project)
        return when (meta.value[key]) {
            null -> load(key, project) {}
            is MetaState.Error -> load(key, project, retry = true) {}
            else -> inflight[key]
        }
    }

    private fun load(key: String, project: String?, retry: Boolean = false, then: () -> Unit): Job {
        // One fetch per key at a time. A second caller gets the running job, and its `then` is
        // dropped, not queued.
        inflight[key]?.let { return it }
        // Loading is set before the launch, so ensureTypes' `else` branch finds this job in
        // `inflight`, and a repeat ensureMeta skips the null branch.
        _meta.value = _meta.value + (key to MetaState.Loading)
        // A types key is the site key, a NUL, then the project, so the text before the first NUL
        // is the site. This holds only while site keys contain no NUL. A project-level key is the
        // site key alone.
        val site = if (project == null) key else key.substringBefore('\u0000')
        val job = viewModelScope.launch {
            val result = fetchCreateMetaFrom(container.client.api, site, project, retry)
            _meta.value = _meta.value + (key to when (result) {
                is CreateMetaFetch.Projects -> MetaState.Projects(result.projects)
                is CreateMetaFetch.Types -> MetaState.Types(result.types)
                is CreateMetaFetch.Error -> MetaState.Error(result.message)
                // A host that never answered is stored as an Error, so the next ensureMeta or
                // ensureTypes asks again instead of treating it as settled.
                CreateMetaFetch.Pending -> MetaState.Error("the host didn't answer in time")
            })
            // This runs only after the project list is stored, so ensureTypes → projectOf can see
            // the projects.
            then()
        }
        inflight[key] = job
        // The entry is removed however the job ends, including cancellation, so a later load for
        // this key starts afresh.
        job.invokeOnCompletion { inflight.remove(key) }
        return job
    }

    /** Choose which of the org's projects meeting items go to. */
    fun setProject(siteKey: String, project: String) {
        _picks.value = _picks.value + (siteKey to project)
        prefs.edit().putString(siteKey, project).apply()
        // The type a ticket was about to be filed under belongs to the old project.
        _drafts.value = _drafts.value.mapValues { (key, draft) ->
            if (key.startsWith("${siteKey}\u0000")) draft.copy(issueType = "") else draft
        }
        // Loads the new project's types, since each project has its own scheme.
        ensureTypes(siteKey)
    }

    // endregion
    // region drafts

    private val _drafts = MutableStateFlow<Map<String, MeetingDraft>>(emptyMap())
    val drafts: StateFlow<Map<String, MeetingDraft>> = _drafts

    /** Open an item editor: title and suggested description pre-filled, the type the org would
     *  file the ticket under. */
    fun startEdit(siteKey: String, m: Meeting, item: MeetingItem) {
        // A decision keeps the item's own text; a ticket gets a description built from the meeting
        // and the item.
        val body = if (item.kind == "decision") item.description else meetingTicketDescription(m, item)
        val types = (typesOf(siteKey) as? MetaState.Types)?.types ?: emptyList()
        _drafts.value = _drafts.value + (itemKey(siteKey, m.meetingId, item.id) to MeetingDraft(
            title = item.title,
            description = body,
            issueType = if (item.kind == "decision") "" else meetingDefaultType(item.kind, types),
            initialTitle = item.title,
            initialDescription = body,
        ))
        // Fetches metadata up front so the approve is unlikely to wait on it.
        if (item.kind != "decision") ensureMeta(siteKey)
    }

    fun editDraft(key: String, f: (MeetingDraft) -> MeetingDraft) {
        // Edits to a closed draft are ignored rather than reopening it.
        val current = _drafts.value[key] ?: return
        _drafts.value = _drafts.value + (key to f(current))
    }

    /** Close the editor and drop whatever was typed: a closed draft is an unwritten one. */
    fun cancelEdit(key: String) {
        _drafts.value = _drafts.value - key
        _errors.value = _errors.value - key
    }

    // endregion
    // region the verbs

    private val _errors = MutableStateFlow<Map<String, String>>(emptyMap())
    val errors: StateFlow<Map<String, String>> = _errors
    private val _busy = MutableStateFlow<Set<String>>(emptySet())
    val busy: StateFlow<Set<String>> = _busy

    /** One-shot messages for the shared snackbar. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    private fun fail(key: String, text: String) {
        _errors.value = _errors.value + (key to text)
        // With no collector, or once 8 messages are pending, the toast is lost. The inline error
        // in `errors` still holds it.
        _messages.tryEmit("✗ $text")
    }

    fun review(siteKey: String, m: Meeting, item: MeetingItem, action: String, start: Boolean = false): Job =
        viewModelScope.launch {
            val key = itemKey(siteKey, m.meetingId, item.id)
            // An item that is not reviewable may still be rejected if it may have been created and its
            // last review failed.
            val allowed = meetingReviewable(item) ||
                (action == "reject" && meetingMaybeCreated(item) && item.review?.state == "failed")
            // The check and the insert happen with no suspension between them on the view model's
            // dispatcher. Two reviews of one item therefore cannot both pass. If the item is busy or
            // not allowed, return without touching busy or errors.
            if (key in _busy.value || !allowed) return@launch
            _busy.value = _busy.value + key
            _errors.value = _errors.value - key
            try {
                val body = prepare(siteKey, m, item, key, action, start) ?: return@launch
                val failure = post(siteKey, m, item, action, body)
                if (failure != null) fail(key, failure)
            } finally {
                // Cleared on every exit, including a refused prepare and cancellation.
                _busy.value = _busy.value - key
            }
        }

    /** The request for this verb; an approval of a ticket also needs the project and the issue
     *  type. Null when it cannot be sent (the reason is already reported). */
    private suspend fun prepare(
        siteKey: String,
        m: Meeting,
        item: MeetingItem,
        key: String,
        action: String,
        start: Boolean,
    ): MeetingReviewRequest? {
        var request = MeetingReviewRequest(action)
        if (action != "approve") return request
        val draft = _drafts.value[key]
        val title = draft?.title ?: item.title
        val description = draft?.description
            ?: if (item.kind == "decision") item.description else meetingTicketDescription(m, item)
        // The edit flag is set only when the text differs from what the editor was pre-filled
        // with.
        val edited = draft != null &&
            (draft.title != draft.initialTitle || draft.description != draft.initialDescription)
        request = request.copy(
            title = title,
            description = description,
            edited = if (edited) true else null,
        )
        // A decision needs no project or issue type.
        if (item.kind == "decision") return request
        ensureMeta(siteKey)
        // Waits for the project list when it is still loading. It is null when that list already
        // landed, so there is nothing to wait for.
        inflight[siteKey]?.join()
        val project = projectOf(siteKey)
        if (project.isEmpty()) {
            // A failed project load explains the missing project better than asking the reviewer
            // to pick one.
            val error = (meta.value[siteKey] as? MetaState.Error)?.message
            return refuse(key, if (error != null) "Approving failed — $error" else "Pick a project for new tickets first")
        }
        // Null while no project is chosen; otherwise waits for the chosen project's types so the
        // lookup below sees them.
        ensureTypes(siteKey)?.join()
        val types = meta.value[typesKey(siteKey, project)]
        if (types is MetaState.Error) return refuse(key, "Approving failed — ${types.message}")
        // setProject blanks the draft's type, and an empty type falls back to the kind's default
        // under the new project.
        val issueType = draft?.issueType?.ifEmpty { null }
            ?: meetingDefaultType(item.kind, (types as? MetaState.Types)?.types ?: emptyList())
        // Empty when the types failed to load into a list or none suits the kind.
        if (issueType.isEmpty()) return refuse(key, "That project offers no issue type to create")
        return request.copy(project = project, issueType = issueType, start = if (start) true else null)
    }

    private fun refuse(key: String, text: String): MeetingReviewRequest? {
        fail(key, text)
        return null
    }

    /** Send the verb to the hub; null on success, else the message to show. */
    private suspend fun post(
        siteKey: String,
        m: Meeting,
        item: MeetingItem,
        action: String,
        body: MeetingReviewRequest,
    ): String? {
        // Reject and reopen are named by action before kind, so rejecting a decision still reads
        // "Rejecting".
        val verb = when {
            action == "reject" -> "Rejecting"
            action == "reopen" -> "Reopening"
            item.kind == "decision" -> "Logging the decision"
            else -> "Approving"
        }
        try {
            val response = container.client.api.reviewMeetingItem(siteKey, m.meetingId, item.id, body)
            val reply = response.body()
            if (!response.isSuccessful) return "$verb failed — ${hubErrorMessage(response)}"
            // Success needs both a 2xx and `ok`. The meeting in the reply is patched into the
            // fleet at once, rather than waiting for the next refresh.
            if (reply != null && reply.ok) {
                reply.meeting?.let { meeting -> container.fleet.patchMeeting(siteKey, meeting) }
                // The draft is dropped only once the hub accepts the verb. A failed approve keeps
                // what was typed.
                _drafts.value = _drafts.value - itemKey(siteKey, m.meetingId, item.id)
                return null
            }
            // A blank hub error reads as a generic refusal.
            return "$verb failed — ${reply?.error?.ifBlank { null } ?: "the hub refused it"}"
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates. The catch below would otherwise swallow
            // it and report the hub as unreachable.
            throw e
        } catch (e: Exception) {
            return "$verb failed — the hub is unreachable"
        }
    }

    fun reopen(siteKey: String, m: Meeting, item: MeetingItem): Job =
        viewModelScope.launch {
            val key = itemKey(siteKey, m.meetingId, item.id)
            if (key in _busy.value) return@launch
            _busy.value = _busy.value + key
            _errors.value = _errors.value - key
            try {
                // Reopening carries only the action; it skips prepare's title and type checks.
                val failure = post(siteKey, m, item, "reopen", MeetingReviewRequest("reopen"))
                if (failure != null) fail(key, failure)
            } finally {
                _busy.value = _busy.value - key
            }
        }

    // endregion
    // region interim saves

    data class Stored(val seq: Int, val body: JsonObject)

    /**
     * Each successful save gets a new sequence number. Without it, a save whose reply equals the
     * previous one would leave the map equal, and the StateFlow would not emit.
     */
    private var storedSeq = 0
    private val _stored = MutableStateFlow<Map<String, Stored>>(emptyMap())
    val stored: StateFlow<Map<String, Stored>> = _stored

    /** Clear a "saved ✓" mark. */
    fun clearSaved(siteKey: String, what: String) {
        // Same key shape as `save` builds: site key, NUL, then the kind of save.
        _saved.value = _saved.value - "$siteKey\u0000$what"
    }

    /** The four interim saves share one body: a failed write is toasted; the hub's answer lands
     *  in [stored] and the fleet is nudged. */
    fun saveFocus(siteKey: String, names: List<String>, role: String): Job = save(siteKey, "focus", "Saving whose work") {
        container.client.api.setMeetingFocus(siteKey, buildJsonObject {
            putJsonArray("names") { names.forEach { add(JsonPrimitive(it)) } }
            put("role", role.trim())
        })
    }

    fun saveLabel(siteKey: String, label: String): Job =
        save(siteKey, "label", "Saving the Tenir label") {
            container.client.api.putTenirLabel(siteKey, buildJsonObject { put("label", label) })
        }

    fun saveSchedule(siteKey: String, fields: JsonObject): Job =
        save(siteKey, "schedule", "Saving the schedule") { container.client.api.putDailyBriefSchedule(siteKey, fields) }

    fun saveHolidays(siteKey: String, patch: JsonObject): Job =
        save(siteKey, "holidays", "Saving the days off", apply = { out ->
            (out["settings"] as? JsonObject)
                ?.let { runCatching { turmaJson.decodeFromJsonElement(HolidaySettings.serializer(), it) }.getOrNull() }
                ?.let { container.fleet.patchHolidaySettings(siteKey, it) }
        }) { container.client.api.putHolidaySettings(siteKey, patch) }

    private fun save(
        siteKey: String,
        what: String,
        verb: String,
        apply: (JsonObject) -> Unit = {},
        call: suspend () -> Response<JsonObject>,
    ): Job = viewModelScope.launch {
        val key = "$siteKey\u0000$what"
        // One write per org and kind at a time; a repeat tap while it is in flight does nothing.
        if (key in _saving.value) return@launch
        _saving.value = _saving.value + key
        // Clear saved first, so only a success of this call can re-arm it.
        _saved.value = _saved.value - key
        var body: JsonObject? = null
        val message = try {
            val response = call()
            body = response.body()
            // Only a JSON boolean true counts. A missing or non-boolean "ok" makes a non-null body a
            // failure.
            val okFlag = (body?.get("ok") as? JsonPrimitive)?.booleanOrNull
            when {
                !response.isSuccessful -> "$verb failed — ${hubErrorMessage(response)}"
                // A successful reply with no body is not a failure.
                body != null && okFlag != true ->
                    "$verb failed — ${(body["error"] as? JsonPrimitive)?.contentOrNull?.ifBlank { null } ?: "the hub refused it"}"
                else -> null
            }
        } catch (e: CancellationException) {
            // The line that clears `_saving` at the end never runs on cancellation. Without this,
            // the key would block every later save of this kind.
            _saving.value = _saving.value - key
            throw e
        } catch (e: Exception) {
            "$verb failed — the hub is unreachable"
        }
        _saving.value = _saving.value - key
        if (message == null) {
            // The hub's reply is stored before `apply` runs, so it stays in `stored` even if `apply`
            // cannot parse it. Each success gets a fresh sequence number, even for an identical
            // body. A missing body is stored as an empty object.
            _stored.value = _stored.value + (key to Stored(++storedSeq, body ?: JsonObject(emptyMap())))
            body?.let { apply(it) }
            _saved.value = _saved.value + key
        } else _messages.tryEmit("✗ $message")
        // Nudge the fleet whether or not the save went through.
        container.fleet.nudge()
    }

    /**
     * Every string entry in this prefs file is read as a site key and its chosen project.
     */
    private fun loadPicks(): Map<String, String> =
        prefs.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    // endregion
    // region collapse, saving, schedule

    private val collapsedPrefs = app.getSharedPreferences(
        COLLAPSED_PREFS, android.content.Context.MODE_PRIVATE,
    )
    /**
     * A failed read starts with every section expanded.
     */
    private val _collapsed = MutableStateFlow<Set<String>>(
        runCatching { collapsedPrefs.getStringSet(COLLAPSED_KEY, null)?.toSet() }.getOrNull() ?: emptySet(),
    )
    /** Org sections the reviewer collapsed (persisted). */
    val collapsed: StateFlow<Set<String>> = _collapsed

    companion object {
        private const val PREFS = "turma-meetings-project"
        private const val COLLAPSED_PREFS = "turma-meetings-collapsed"
        private const val COLLAPSED_KEY = "orgs"

        const val TRANSCRIPT_MISSING =
            "No transcript is kept for this meeting — it was read before Turma kept transcripts, " +
                "or aged out of the store."

        fun itemKey(siteKey: String, meetingId: String, itemId: String) = "$siteKey\u0000$meetingId\u0000$itemId"
        fun typesKey(siteKey: String, project: String) = "$siteKey\u0000$project"
    }

    fun toggleCollapsed(siteKey: String) {
        val next = if (siteKey in _collapsed.value) _collapsed.value - siteKey else _collapsed.value + siteKey
        _collapsed.value = next
        // Exception-safe storage: a failed write keeps the in-memory toggle.
        runCatching { collapsedPrefs.edit().putStringSet(COLLAPSED_KEY, next).apply() }
    }

    private val _saving = MutableStateFlow<Set<String>>(emptySet())
    val saving: StateFlow<Set<String>> = _saving

    private val _saved = MutableStateFlow<Set<String>>(emptySet())
    val saved: StateFlow<Set<String>> = _saved

    // endregion
    // region transcript

    /** One transcript fetch's standing, per meeting. */
    sealed interface TranscriptState {
        data object Loading : TranscriptState
        data class Loaded(val turns: List<TranscriptTurn>) : TranscriptState

        /** [missing]: the hub keeps no transcript for this meeting — a verdict, not a pending
         *  load, so asking again is skipped. */
        data class Failed(val message: String, val missing: Boolean) : TranscriptState
    }

    private val _transcripts = MutableStateFlow<Map<String, TranscriptState>>(emptyMap())
    val transcripts: StateFlow<Map<String, TranscriptState>> = _transcripts

    /** Fetch and store this meeting's transcript; a call while a fetch is in flight (or already
     *  landed) is a no-op, a failed fetch is asked again. */
    fun loadTranscript(siteKey: String, meetingId: String): Job? {
        val key = "$siteKey\u0000$meetingId"
        when (val state = _transcripts.value[key]) {
            is TranscriptState.Loading, is TranscriptState.Loaded -> return null
            is TranscriptState.Failed -> if (state.missing) return null // re-ask cannot conjure it
            else -> {}
        }
        // Set synchronously, so a second call before the fetch lands returns null.
        _transcripts.value = _transcripts.value + (key to TranscriptState.Loading)
        return viewModelScope.launch {
            val result: TranscriptState = try {
                val response = container.client.api.meetingTranscript(siteKey, meetingId)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    TranscriptState.Loaded(meetingTranscriptTurns(body.segments))
                } else {
                    // The missing-transcript case rides a 404 with a structured body.
                    val raw = runCatching { response.errorBody()?.string() }.getOrNull() ?: ""
                    val envelope = runCatching {
                        turmaJson.decodeFromString(MeetingTranscriptResponse.serializer(), raw)
                    }.getOrNull()
                    // Only a 404 whose body says `missing` is final; every other failure stays
                    // retryable.
                    if (response.code() == 404 && envelope?.missing == true) {
                        TranscriptState.Failed(TRANSCRIPT_MISSING, missing = true)
                    } else {
                        TranscriptState.Failed("Loading the transcript failed — " +
                            (envelope?.error?.takeIf(String::isNotBlank) ?: "the hub answered HTTP ${response.code()}"),
                            missing = false)
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled: leave no stuck spinner behind.
                _transcripts.value = _transcripts.value - key
                throw e
            } catch (e: Exception) {
                TranscriptState.Failed("Loading the transcript failed — the hub is unreachable", missing = false)
            }
            // A non-missing Failed stays in the map, and the next loadTranscript asks again.
            _transcripts.value = _transcripts.value + (key to result)
        }
    }

    // endregion
    // region archive

    /** Meetings whose archive call is in flight. */
    private val _archiving = MutableStateFlow<Set<String>>(emptySet())
    val archiving: StateFlow<Set<String>> = _archiving

    /** Hosts whose recording switch is in flight. */
    private val _capBusy = MutableStateFlow<Set<String>>(emptySet())
    val capBusy: StateFlow<Set<String>> = _capBusy

    fun capture(host: String, title: String?, meetingId: String?, onOk: () -> Unit = {}): Job {
        return viewModelScope.launch {
            if (host in _capBusy.value) return@launch // duplicate taps during the await are no-ops
            _capBusy.value = _capBusy.value + host
            // With no meeting id this starts a recording, otherwise it stops that meeting's.
            val starting = meetingId == null
            val message = if (starting) "Starting the recording" else "Stopping the recording"
            val body = buildJsonObject {
                put("action", if (starting) "start" else "stop")
                // A null title is sent as an empty string, trimmed and cut to 300 characters.
                if (starting) put("title", (title ?: "").trim().take(300))
                else put("meetingId", meetingId)
            }
            val failure = try {
                val response = container.client.api.capture(host, body)
                if (response.isSuccessful) null else "$message failed — ${hubErrorMessage(response)}"
            } catch (e: CancellationException) {
                // Cleared here because the clearing line below is skipped on cancellation.
                _capBusy.value = _capBusy.value - host
                throw e
            } catch (e: Exception) {
                "$message failed — the hub is unreachable"
            }
            _capBusy.value = _capBusy.value - host
            // `onOk` runs only after the hub accepted the switch.
            if (failure != null) _messages.tryEmit("✗ $failure") else { onOk(); container.fleet.nudge() }
        }
    }

    /**
     * Archive / unarchive a meeting. On success the returned meeting, if any, is patched into the
     * fleet; on failure a status line is emitted.
     *
     * @param archived `true` to archive, `false` to restore.
     */
    fun archive(siteKey: String, m: Meeting, archived: Boolean): Job {
        return viewModelScope.launch {
            // The NUL separator keeps distinct site and meeting pairs from forming the same key unless
            // one of them contains a NUL.
            val key = "$siteKey\u0000${m.meetingId}"
            // A repeat request for a meeting already in flight is dropped silently.
            if (key in _archiving.value) return@launch
            _archiving.value = _archiving.value + key
            val verb = if (archived) "Archiving" else "Restoring"
            val failure = try {
                val resp = container.client.api.archiveMeeting(siteKey, m.meetingId, MeetingArchiveRequest(archived))
                val body = resp.body()
                when {
                    !resp.isSuccessful -> "$verb failed — ${hubErrorMessage(resp)}"
                    // A 2xx reply is still a failure if its body is missing or not ok. Blank error
                    // text falls back to a generic reason.
                    body == null || !body.ok -> "$verb failed — ${body?.error?.ifBlank { null } ?: "the hub refused it"}"
                    else -> { body.meeting?.let { container.fleet.patchMeeting(siteKey, it) }; null }
                }
            } catch (e: CancellationException) {
                // Cleared here because the clearing line below is skipped on cancellation.
                _archiving.value = _archiving.value - key
                throw e
            } catch (e: Exception) {
                "$verb failed — the hub is unreachable"
            }
            _archiving.value = _archiving.value - key
            if (failure != null) _messages.tryEmit("✗ $failure") else container.fleet.nudge()
        }
    }

    // endregion
}
