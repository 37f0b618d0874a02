package work.turma.app.vm

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Response
import work.turma.app.TurmaApplication
import work.turma.app.core.CalMode
import work.turma.app.core.CAL_ZOOM_DEFAULT_H
import work.turma.app.core.CalWeek
import work.turma.app.core.EventEditor
import work.turma.app.core.TurmaEventDraft
import work.turma.app.core.calDay
import work.turma.app.core.calDayStartMs
import work.turma.app.core.calDraftErrors
import work.turma.app.core.calDraftFor
import work.turma.app.core.calScopedPayload
import work.turma.app.core.calUpcomingWeeks
import work.turma.app.core.calWantedWeeks
import work.turma.app.core.calZoomClamp
import work.turma.app.model.CalendarAnswer
import work.turma.app.model.CalendarEvent
import work.turma.app.model.Holiday
import work.turma.app.model.TurmaEventResponse
import work.turma.app.model.turmaJson
import work.turma.app.model.FleetState
import work.turma.app.net.hubErrorMessage
import work.turma.app.net.saveTurmaEvent

/**
 * The calendar's view-model. It fetches the summed org windows, keeps a 60s poll
 * running while the stream is down so the sidebar "Starting soon" strip stays fresh,
 * lets NOTE HOST relink / SET HOST save a windowless row, and persists the user's
 * calendar display preferences (the Calendar/Notes view, the per-layout mode, the
 * zoom) so the sheet reopens where they left it.
 */
class CalendarViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application must be a TurmaApplication; any other class fails here at construction.
     */
    internal val container = (app as TurmaApplication).container

    /** The clock is an injectable seam so the week load and the upcoming window
     *  never read the wall clock themselves (tests drive a fixed instant). */
    private var nowFn: () -> Long = { System.currentTimeMillis() }
    /**
     * The zone is read on every use, so a change of system zone applies to the next computation.
     */
    internal val zone: ZoneId get() = ZoneId.systemDefault()

    internal val _weeks = MutableStateFlow<Map<String, CalWeek>>(emptyMap())
    val weeks: StateFlow<Map<String, CalWeek>> = _weeks
    internal val lock = Any()
    /**
     * Week keys whose fetch was requested again while one was in flight. It is guarded by lock.
     */
    internal val again = LinkedHashSet<String>()
    /** Which week keys have a pending automatic retry — one timer per errored key. */
    internal val retries = LinkedHashMap<String, Job>()
    /**
     * A per-key generation, bumped when the week is dropped. A fetch compares it on landing to
     * discard stale results.
     */
    internal val gen = LinkedHashMap<String, Int>()
    private var shownDays: List<LocalDate> = emptyList()
    internal var upcomingWanted = false
    private var orgs: List<String> = emptyList()

    /** Toast messages for a failed relink, host save or event write. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    /* ---- display preferences: the view, per-layout mode, zoom --------------- *
     * These are display preferences, not an account or session, so they live in
     * their own plain prefs file. Every read and write runs in runCatching so a
     * prefs failure can never throw out of the view-model. */
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Falls back to the Calendar pane when nothing is stored or the prefs read fails.
     */
    private val _view = MutableStateFlow(runCatching { prefs.getString(VIEW_KEY, null) }.getOrNull() ?: VIEW_CALENDAR)
    /** Which pane fills the sheet: the Calendar week grid or the weekly Notes pad. */
    val view: StateFlow<String> = _view
    private val _modes = MutableStateFlow(
        mapOf(
            true to CalMode.of(runCatching { prefs.getString(MODE_WIDE, null) }.getOrNull(), true),
            false to CalMode.of(runCatching { prefs.getString(MODE_NARROW, null) }.getOrNull(), false),
        )
    )
    /** The remembered mode each layout was last on. */
    val modes: StateFlow<Map<Boolean, CalMode>> = _modes
    /**
     * Defaults to 10 hours, and a stored value is clamped the same way a live one is.
     */
    private val _zoom = MutableStateFlow(calZoomClamp(runCatching { prefs.getFloat(ZOOM_KEY, CAL_ZOOM_DEFAULT_H) }.getOrDefault(CAL_ZOOM_DEFAULT_H)))
    /** The Week view's visible hours, so a reopened sheet opens zoomed as left. */
    val zoom: StateFlow<Float> = _zoom

    init {
        // Coalesce a burst of the fleet's calendar frames into one refetch.
        viewModelScope.launch {
            var pending: Job? = null
            // The first emission is skipped, so merely subscribing does not trigger a refetch.
            container.fleet.calendarFrames.drop(1).collect {
                // Each new frame restarts the wait, so a burst yields one refetch
                // FRAME_COALESCE_MS after its last frame.
                pending?.cancel()
                pending = launch {
                    delay(FRAME_COALESCE_MS)
                    if (active || upcomingWanted) refetch()
                }
            }
        }
        // While the stream is down, poll so the shown and upcoming weeks stay fresh.
        viewModelScope.launch {
            while (true) {
                delay(STREAM_DOWN_POLL_MS)
                // The poll only fetches while the stream is down and some week is wanted.
                if (!container.fleet.streamUp.value && (active || upcomingWanted)) refetch()
            }
        }
    }

    /** Set the zoom (clamped); persists only when [save]. */
    fun setZoom(h: Float, save: Boolean = true) {
        _zoom.value = calZoomClamp(h)
        if (save) runCatching { prefs.edit().putFloat(ZOOM_KEY, _zoom.value).apply() }
    }

    fun start() {
        container.fleet.start()
    }

    /** Choose the sheet's pane, remembering it like the mode. Only the two
     *  panes are accepted. */
    fun setView(v: String, remember: Boolean = true) {
        if (v != VIEW_CALENDAR && v != VIEW_NOTES) return
        _view.value = v
        if (remember) runCatching { prefs.edit().putString(VIEW_KEY, v).apply() }
    }

    /** Record a layout's new mode and persist it. */
    fun setMode(wide: Boolean, m: CalMode) {
        // A mode belonging to the other layout is ignored.
        if (m.wide != wide) return
        _modes.value = _modes.value + (wide to m)
        runCatching { prefs.edit().putString(if (wide) MODE_WIDE else MODE_NARROW, m.name).apply() }
    }

    /** Called when the calendar tab opens/closes. On open it cancels the pending
     *  retry timer of every errored week and loads the visible weeks right away. */
    fun setActive(on: Boolean) {
        active = on
        if (!on) return
        for ((k, week) in _weeks.value) {
            if (week.err.isEmpty()) continue
            // Removing the timer is what lets ensure below pass the busy check and reload the
            // errored week at once.
            synchronized(lock) { retries.remove(k) }?.cancel()
        }
        ensure()
    }

    /** The visible week range + the shown orgs, from the rail's dates/checkboxes. */
    fun show(days: List<LocalDate>, keys: Collection<String>) {
        shownDays = days
        // Sorting makes the same org set yield the same week key whatever order the rail gives.
        orgs = keys.sorted()
        ensure()
    }

    /** Arm the sidebar's rolling "Starting soon" weeks with the full org set. */
    fun wantUpcoming(keys: Collection<String>) {
        upcomingWanted = true
        orgs = keys.sorted()
        // This loads even while the tab is inactive, as the sidebar needs these weeks regardless.
        for (ws in calUpcomingWeeks(nowFn(), zone)) ensureWeek(ws)
    }

    /** Stable key for one week start plus its org-set signature. */
    fun weekKey(ws: LocalDate, keys: List<String> = orgs): String = "${keys.joinToString(",")}|$ws"

    /** Render-time read of one week's fetched aggregate. */
    fun weekOf(ws: LocalDate): CalWeek? = _weeks.value[weekKey(ws)]

    private fun ensure() {
        if (!active || shownDays.isEmpty()) return
        for (ws in calWantedWeeks(shownDays)) ensureWeek(ws)
    }

    internal var active = false

    /** Request one week unless it is loaded, already loading, or waiting on a retry. */
    private fun ensureWeek(ws: LocalDate) {
        val s = weekKey(ws)
        val week = _weeks.value[s]
        // A week with a pending retry timer waits for that timer, so a redraw does not hammer a
        // failing hub.
        val busy = synchronized(lock) { retries[s]?.isActive == true }
        // Fetch when the week is absent, has no answer yet, or holds an error, but never while a
        // fetch is running.
        if ((week == null || week.cal == null || week.err.isNotEmpty()) &&
            week?.loading != true && !busy) loadWeek(ws, orgs)
    }

    /** Drop the weeks no longer wanted (bounded cache) and refetch the wanted ones. */
    fun refetch() {
        val want = LinkedHashSet<String>()
        if (active && shownDays.isNotEmpty()) for (ws in calWantedWeeks(shownDays)) want.add(weekKey(ws))
        if (upcomingWanted) for (ws in calUpcomingWeeks(nowFn(), zone)) want.add(weekKey(ws))
        // This includes weeks keyed under an older org signature, since keys changes when the
        // shown org set changes.
        val drop = _weeks.value.keys - want
        // Bump the dropped weeks' generation so an in-flight fetch for one cannot
        // resurrect it, and cancel its automatic retry timer.
        for (k in drop) synchronized(lock) {
            again.remove(k)
            gen[k] = (gen[k] ?: 0) + 1
            retries.remove(k)
        }?.cancel()
        // A CAS loop, so a week a concurrent fetch landed since the read is kept.
        if (drop.isNotEmpty()) {
            var prev: Map<String, CalWeek>
            do {
                prev = _weeks.value
            } while (!_weeks.compareAndSet(prev, prev - drop))
        }
        val sig = orgs.joinToString(",")
        // Each wanted key is the org signature, a bar, then an ISO date. With orgs ["a","b"] the
        // signature "a,b" is 3 long, so substring(4) leaves the date. Every wanted week is
        // reloaded, not just missing ones.
        for (k in want) loadWeek(k.substring(sig.length + 1).let { LocalDate.parse(it) }, orgs)
    }

    /** Fetch one week's aggregate. A week already loading is marked to load again
     *  once the current fetch lands, and null is returned. */
    fun loadWeek(ws: LocalDate, keys: List<String>): Job? {
        val s = weekKey(ws, keys)
        var loading = false
        // The flag is read and set inside update, so two callers racing on the same key cannot
        // both see "not loading". The lambda may run more than once; loading keeps the value from
        // the run that was stored.
        _weeks.update { m ->
            val cur = m[s] ?: CalWeek()
            loading = cur.loading
            if (loading) m else m + (s to cur.copy(loading = true))
        }
        val g = synchronized(lock) {
            // A second request while a fetch is in flight is remembered here and replayed once
            // that fetch lands. A fresh fetch clears any stale mark.
            if (loading) again.add(s) else again.remove(s)
            // Starting a real fetch supersedes a pending retry timer for the key, so no more than
            // one timer or fetch is ever driving a week.
            if (!loading) retries.remove(s)?.cancel()
            gen[s] ?: 0
        }
        if (loading) return null
        val sig = keys.joinToString(",")
        return viewModelScope.launch {
            val cal = Ref.ObjectRef<CalendarAnswer?>()
            val hol = Ref.ObjectRef<List<Holiday>?>()
            var err = ""
            try {
                // The week's calendar and its holidays are fetched side by side.
                val until = calDayStartMs(ws.plusDays(7), zone)
                err = coroutineScope { CalendarWeekLoader(cal, hol, this@CalendarViewModel, calDayStartMs(ws, zone), until, sig, ws).run(this) } ?: ""
            } catch (ce: CancellationException) {
                // Clear the flag on cancellation, or ensureWeek would see this week as loading
                // forever and never request it again. Rethrow so cancellation still propagates.
                _weeks.update { m -> m[s]?.let { m + (s to it.copy(loading = false)) } ?: m }
                throw ce
            } catch (e: Exception) {
                err = "Loading the calendar failed — the hub is unreachable"
            }
            // A week dropped since this load began must not be resurrected.
            val rerun = synchronized(lock) {
                // The generation moves only when refetch dropped this key after the load began.
                // The result is then discarded, and so is any queued rerun or retry, so a dropped
                // week never reappears in the map.
                if ((gen[s] ?: 0) != g) return@launch
                again.remove(s)
            }
            _weeks.update { m ->
                val cur = m[s] ?: CalWeek()
                // On failure the earlier cal is kept, so the grid can still show the last good
                // data beside the error.
                m + (s to if (err.isEmpty()) cur.copy(cal = cal.element, hol = hol.element, err = "", loading = false) else cur.copy(err = err, loading = false))
            }
            // A request that arrived mid-flight gets its own fresh load, and no retry is armed
            // even if this fetch failed.
            if (rerun) {
                loadWeek(ws, keys)
            } else if (err.isNotEmpty() && (active || upcomingWanted)) {
                // Retry a failed week automatically after a pause.
                val retry = viewModelScope.launch {
                    delay(RETRY_MS)
                    // Unregister this timer before loading. Otherwise loadWeek would find its own
                    // job in retries and cancel it.
                    synchronized(lock) { retries.remove(s) }
                    loadWeek(ws, keys)
                }
                // put returns any earlier timer for the key; cancelling it keeps one timer per
                // errored week.
                synchronized(lock) { retries.put(s, retry) }?.cancel()
            }
        }
    }

    /* ---- NOTE HOST + SET HOST relinks ----------------------------------------- */

    private val _linkBusy = MutableStateFlow<Set<String>>(emptySet())
    /** In-flight NOTE HOST attempts, keyed site + NUL + meetingId, so a dismissed and
     *  reopened sheet still disables the button until the response lands. */
    val linkBusy: StateFlow<Set<String>> = _linkBusy
    private val _linkErr = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The failure standing under each row's button after a declined NOTE HOST,
     *  keyed like linkBusy. */
    val linkErr: StateFlow<Map<String, String>> = _linkErr

    fun clearLinkErrors() { _linkErr.value = emptyMap() }

    /** NOTE HOST — POST a windowless row's relink body to its site. On success the
     *  returned meeting is grafted in place and the weeks are refetched; on a decline
     *  or a dead link the [what] failure stands under the row's button and is toasted.
     *  A click during an in-flight save no-ops. */
    fun relink(site: String, meetingId: String, body: JsonObject, what: String): Job? {
        // The NUL separator keeps site and meetingId apart in one key, provided neither contains
        // NUL.
        val k = site + "\u0000" + meetingId
        if (k in _linkBusy.value) return null
        _linkBusy.update { it + k }
        _linkErr.update { it - k }
        return viewModelScope.launch {
            val err: String? = try {
                val r = container.client.api.relinkMeeting(site, meetingId, body)
                val out = r.body()
                when {
                    !r.isSuccessful -> "$what failed — ${hubErrorMessage(r)}"
                    out != null && out.ok -> {
                        out.meeting?.let { container.fleet.patchMeeting(site, it) }
                        null
                    }
                    else -> "$what failed — ${out?.error?.takeIf { it.isNotBlank() } ?: "the hub refused it"}"
                }
            } catch (ce: CancellationException) {
                // Release the busy mark on cancellation, or the row's button would stay disabled.
                _linkBusy.update { it - k }
                throw ce
            } catch (e: Exception) {
                "$what failed — the hub is unreachable"
            }
            _linkBusy.update { it - k }
            if (err != null) {
                _linkErr.update { it + (k to err) }
                _messages.tryEmit("✗ $err")
            } else refetch()
        }
    }

    private val _setBusy = MutableStateFlow<Set<String>>(emptySet())
    /** In-flight SET HOST saves, keyed by site. */
    val setBusy: StateFlow<Set<String>> = _setBusy
    private val _setErr = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The pinned footer error when a save fails, keyed by site. */
    val setErr: StateFlow<Map<String, String>> = _setErr

    /** SET HOST — save one site's calendar host settings. On success the weeks are
     *  refetched; on a failure the site's error stands pinned and is toasted. */
    fun saveHost(host: String, body: JsonObject): Job? {
        if (host in _setBusy.value) return null
        _setBusy.update { it + host }
        _setErr.update { it - host }
        val what = "Saving the calendar settings"
        return viewModelScope.launch {
            val err: String? = try {
                val r = container.client.api.setCalendarHostSettings(host, body)
                // Success needs the body's "ok" to be a JSON primitive whose content is "true";
                // anything else counts as a refusal.
                val ok = (r.body()?.get("ok") as? JsonPrimitive)?.content == "true"
                when {
                    !r.isSuccessful -> "$what failed — ${hubErrorMessage(r)}"
                    !ok -> "$what failed — the hub refused it"
                    else -> null
                }
            } catch (ce: CancellationException) {
                _setBusy.update { it - host }
                throw ce
            } catch (e: Exception) {
                "$what failed — the hub is unreachable"
            }
            _setBusy.update { it - host }
            if (err != null) {
                _setErr.update { it + (host to err) }
                _messages.tryEmit("✗ $err")
            } else refetch()
        }
    }

    /* ---- the event editor (create / edit / repeat-scope) --------------------- */

    private val _editor: MutableStateFlow<EventEditor?> = container.calendarEditor
    /** The open event draft, or null. Owned by the container. */
    val editor: StateFlow<EventEditor?> = _editor

    /** A write is in flight — disables the dialog so a second tap can't double-post. */
    internal val _eventBusy = MutableStateFlow(false)
    val eventBusy: StateFlow<Boolean> = _eventBusy

    /** The fleet's state. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** Open the editor pre-filled with [draft] (a create, or a tapped day). */
    fun openEditor(draft: TurmaEventDraft) { _editor.value = EventEditor(base = draft, draft = draft, orgsOrder = draft.orgs.toList()) }
    /** Swap the working draft. */
    fun editDraft(draft: TurmaEventDraft) { _editor.update { e -> e?.copy(draft = draft) } }
    /** Show [event] in the detail sheet; [detailLast] keeps it while the sheet closes. Another event
     *  than the one shown clears the link errors left under the last one's buttons. */
    fun setDetail(detailKey: MutableState<String?>, detailLast: MutableState<CalendarEvent?>, event: CalendarEvent) {
        if (detailKey.value != event.key) clearLinkErrors()
        detailKey.value = event.key
        detailLast.value = event
    }
    /** Dismiss the editor, whatever was being edited. */
    fun closeEditor() { _editor.value = null }

    /** Save the open editor: close it on success, rebuild it from the server's event
     *  on a conflict, or show the failure in it. A result for an editor that is no
     *  longer the one open when the save began is ignored (a failure message still
     *  lands on whichever editor is open). A scoped save with no effective change
     *  just closes the editor without a request. */
    fun saveEditor(zone: ZoneId = this.zone): Job? {
        val e = _editor.value ?: return null
        // A valid scoped edit that changes nothing has no delta to send, so the editor just
        // closes.
        if (e.draft.editing && e.draft.scope.isNotEmpty() && calDraftErrors(e.draft).isEmpty() &&
            calScopedPayload(e.base, e.draft, e.orgsOrder) == null) { _editor.value = null; return null }
        return saveEvent(e.draft, e.orgsOrder, base = e.base) { r ->
            when (r) {
                is EventResult.Saved, EventResult.Deleted -> {
                    // Close only if the open editor is still the one this save began from,
                    // compared by base.
                    if (_editor.value?.base == e.base) _editor.value = null
                }
                is EventResult.Conflict -> {
                    if (_editor.value?.base == e.base) {
                        val rebuilt = r.event.calDraftFor(zone, e.draft.scope)
                        _editor.value = EventEditor(rebuilt, rebuilt, rebuilt.orgs.toList(), r.message)
                    }
                }
                is EventResult.Failed -> _editor.update { it?.copy(error = r.message) }
            }
        }
    }

    /** Save the draft, then refresh so the grid reflects it. [done] gets the outcome
     *  so the dialog can close on success or show a message on a conflict or failure.
     *  An invalid draft fails right away without a request. */
    fun saveEvent(draft: TurmaEventDraft, orgsOrder: List<String> = emptyList(), base: TurmaEventDraft? = null, done: (EventResult) -> Unit = {}): Job? {
        // saveEvent and deleteEvent share this latch, so only one event write runs at a time.
        if (_eventBusy.value) return null
        val errors = calDraftErrors(draft)
        // An invalid draft reports its first error synchronously and leaves the latch untouched.
        if (errors.isNotEmpty()) { done(EventResult.Failed(errors.first())); return null }
        _eventBusy.value = true
        val what = if (draft.editing) "Saving the event" else "Creating the event"
        return viewModelScope.launch {
            val out = try {
                // Editing a repeat occurrence goes to the scoped route with a delta payload.
                val delta = if (draft.editing && draft.scope.isNotEmpty() && base != null) calScopedPayload(base, draft, orgsOrder) else null
                val r = if (delta != null) container.client.api.saveTurmaEventScoped(draft.id, delta)
                else container.client.api.saveTurmaEvent(draft, orgsOrder)
                eventResult(r, what) { res -> res.event?.let { EventResult.Saved(it) } }
            } catch (ce: CancellationException) {
                _eventBusy.value = false
                throw ce
            } catch (e: Exception) {
                EventResult.Failed("$what failed — the hub is unreachable")
            }
            finishEvent(out, done)
        }
    }

    /** Delete an event; [scope] picks which occurrences of a repeat go. Same result
     *  shape + busy latch as [saveEvent]. */
    fun deleteEvent(id: String, scope: String? = null, done: (EventResult) -> Unit = {}): Job? {
        if (_eventBusy.value) return null
        _eventBusy.value = true
        val what = "Deleting the event"
        return viewModelScope.launch {
            val out = try {
                val r = container.client.api.deleteTurmaEvent(id, scope)
                eventResult(r, what) { EventResult.Deleted }
            } catch (ce: CancellationException) {
                _eventBusy.value = false
                throw ce
            } catch (e: Exception) {
                EventResult.Failed("$what failed — the hub is unreachable")
            }
            finishEvent(out, done)
        }
    }

    /** Map a write [Response] to an [EventResult]. A success counts only when [ok]
     *  accepts the body; otherwise it is a refusal. An error body naming the current
     *  event on a 409 is a Conflict, anything else Failed with the hub's reason. */
    internal fun <T> eventResult(r: Response<T>, what: String, ok: (T) -> EventResult?): EventResult {
        if (r.isSuccessful) {
            val body = r.body()
            // A success with no body, or a body ok rejects, is treated as a refusal.
            if (body != null) ok(body)?.let { return it }
            return EventResult.Failed("$what failed — the hub refused it")
        }
        // Reading or decoding the error body may fail. The message then falls back to the status
        // code; for example, a 409 with no event in its body becomes Failed with "the hub answered
        // HTTP 409".
        val rawError = runCatching { r.errorBody()?.string() }.getOrNull() ?: ""
        val out = runCatching { turmaJson.decodeFromString(TurmaEventResponse.serializer(), rawError) }.getOrNull()
        val msg = "$what failed — ${out?.error?.takeIf { it.isNotBlank() } ?: "the hub answered HTTP ${r.code()}"}"
        val event = out?.event
        return if (r.code() == 409 && event != null) EventResult.Conflict(msg, event) else EventResult.Failed(msg)
    }

    /** Record a write's outcome: release the busy latch, toast a failure or conflict,
     *  refetch the weeks and hand the outcome to [done]. */
    internal fun finishEvent(out: EventResult, done: (EventResult) -> Unit) {
        _eventBusy.value = false
        if (out is EventResult.Failed) {
            _messages.tryEmit("✗ ${out.message}")
        } else if (out is EventResult.Conflict) {
            _messages.tryEmit("✗ ${out.message}")
        }
        // The weeks are refetched even after a failure, so the grid matches the hub's state.
        refetch()
        done(out)
    }

    /** Today's local date, for the event dialog's default date. */
    fun today(): LocalDate = calDay(nowFn(), zone)
    /** The injected "now" (testable), for default-task windows. */
    fun now(): Long = nowFn()

    internal fun setClock(f: () -> Long) {
        nowFn = f
    }

    companion object {
        private const val FRAME_COALESCE_MS = 1000L
        private const val MODE_NARROW = "mode-narrow"
        private const val MODE_WIDE = "mode-wide"
        private const val PREFS = "turma-meetings-view"
        internal const val RETRY_ERROR_MAX_MS = 300000L
        /** The pause before an automatic retry of a failed week. */
        internal const val RETRY_MS = 20_000L
        private const val STREAM_DOWN_POLL_MS = 60000L
        const val VIEW_CALENDAR = "calendar"
        private const val VIEW_KEY = "view"
        const val VIEW_NOTES = "notes"
        private const val ZOOM_KEY = "zoom-hours"
    }
}
