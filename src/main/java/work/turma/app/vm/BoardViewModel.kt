package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import retrofit2.Response
import work.turma.app.TurmaApplication
import work.turma.app.core.BoardSite
import work.turma.app.core.BoardView
import work.turma.app.core.CreateMetaFetch
import work.turma.app.core.IssueFetch
import work.turma.app.core.ReviewLine
import work.turma.app.core.ReviewTone
import work.turma.app.core.StartState
import work.turma.app.core.bareKey
import work.turma.app.core.boardSiteOf
import work.turma.app.core.classifyCreateMeta
import work.turma.app.core.scopedAgents
import work.turma.app.core.siteKeyOf
import work.turma.app.core.ticketRef
import work.turma.app.core.ticketSession
import work.turma.app.model.FleetState
import work.turma.app.model.JiraTicket
import work.turma.app.model.StatusOption
import work.turma.app.model.TicketAgentPin
import work.turma.app.model.TicketModelPin
import work.turma.app.model.TicketPlatformPin
import work.turma.app.model.TicketRuntimePin
import work.turma.app.model.TriageActionPin
import work.turma.app.model.turmaJson
import work.turma.app.net.AutoMergeRequest
import work.turma.app.net.AutoStartRequest
import work.turma.app.net.HubApi
import work.turma.app.net.OkResponse
import work.turma.app.net.OrgColorRequest
import work.turma.app.net.PermissionPolicyResponse
import work.turma.app.net.hubErrorMessage
import java.util.concurrent.CancellationException

/** Turns a [PermissionPolicyResponse] into a [PermissionPolicyResult]. A 2xx
 *  yields the text + customisation flag (a `null` text becomes `""`); a non-2xx
 *  carries the hub's own reason. */
fun permissionPolicyResult(r: Response<PermissionPolicyResponse>): PermissionPolicyResult = when {
    !r.isSuccessful -> PermissionPolicyResult(null, false, hubErrorMessage(r))
    r.body() == null -> PermissionPolicyResult(null, false, "the hub answered HTTP ${r.code()} with no body")
    else -> {
        val b = r.body()!!
        // A missing `isDefault` counts as true; only an explicit false gives false.
        PermissionPolicyResult(b.text ?: "", b.isDefault != false, null)
    }
}

/** The `{"error": "…"}` message off a failed Retrofit [Response] — the hub's own
 *  reason. `null` when the body isn't that JSON shape. The Retrofit error body is a
 *  one-shot stream; it's read exactly once here. */
fun <T> Response<T>.hubError(): String? = try {
    // A missing error body becomes blank and yields `null`.
    val raw = errorBody()?.string().orEmpty()
    if (raw.isBlank()) null
    else turmaJson.parseToJsonElement(raw).jsonObject["error"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
} catch (_: Exception) { null }

/**
 * Fetch the create-task metadata, polling with backoff while the hub reports it as
 * pending, until real data lands or the 45 s budget elapses. A failure to reach the hub
 * returns immediately. A non-blank [project] counts as an explicit preselect for
 * [classifyCreateMeta]. [retry] sends `retry=1` on the first poll only.
 */
internal suspend fun fetchCreateMetaFrom(
    api: HubApi,
    siteKey: String,
    project: String?,
    retry: Boolean = false,
): CreateMetaFetch {
    val deadline = System.currentTimeMillis() + 45_000L
    val hasPreselect = !project.isNullOrBlank()
    var delayMs = 600L
    var force: Int? = if (retry) 1 else null
    // The deadline is checked only before each call, so a slow call or a final delay can run past
    // 45 s.
    while (System.currentTimeMillis() < deadline) {
        val step = try {
            val resp = api.createMeta(siteKey, project?.takeIf { it.isNotBlank() }, force)
            // The one-shot retry is spent after the first call.
            force = null
            classifyCreateMeta(resp.code(), resp.body(), hasPreselect)
        } catch (ce: CancellationException) {
            throw ce   // never swallow structured-concurrency cancellation
        } catch (_: Exception) {
            // Any other failure, including one thrown while classifying the reply, ends the loop
            // at once without another poll.
            return CreateMetaFetch.Error("the hub is unreachable")
        }
        when (step) {
            is CreateMetaFetch.Pending -> {
                delay(delayMs)
                // The wait grows by half each round and is capped at 3 s: 600, 900, 1350, 2025,
                // then 3000 ms.
                delayMs = (delayMs * 3 / 2).coerceAtMost(3_000L)
            }
            else -> return step
        }
    }
    // The budget ran out while the hub was still pending.
    return CreateMetaFetch.Error("the host didn't answer in time")
}

/**
 * The board tab: the Jira sites of the hosts in scope, one shown at a time with its tickets (filtered
 * and sorted by its [BoardView]), the ticket opened, the starts on their way and the site's permission
 * policy. The queue, pins, flags and epics come with the shared fleet. Each action says in [log] how it
 * went, with the hub's reason when it failed.
 */
class BoardViewModel(app: Application) : AndroidViewModel(app) {
    private val container = (app as TurmaApplication).container
    private val api: HubApi get() = container.client.api

    /** The shared fleet snapshot. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** Site keys of the hosts in the org filter whose org has Jira set up. */
    val sites: StateFlow<List<String>> = combine(container.fleet.state, container.org.stored, ::sitesOf)
        .stateIn(viewModelScope, SharingStarted.Eagerly, sitesOf(container.fleet.state.value, container.org.stored.value))

    private val _site = MutableStateFlow("")
    /** The site shown. */
    val site: StateFlow<String> = _site

    // What was read of each site: its tickets and repos, the last read's error and when one succeeded.
    private val _read = MutableStateFlow<Map<String, BoardSite>>(emptyMap())

    /** The site shown as read, with its hosts, models and runtimes from the fleet; null before its first read. */
    val board: StateFlow<BoardSite?> = combine(_site, _read, container.fleet.state) { s, read, f ->
        read[s]?.let { boardSiteOf(it, f.agents, f.answer.modelPolicy) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _statuses = MutableStateFlow<Map<String, List<StatusOption>>>(emptyMap())
    /** Per site, the statuses its tickets can take. */
    val statuses: StateFlow<Map<String, List<StatusOption>>> = _statuses

    private val _views = MutableStateFlow<Map<String, BoardView>>(emptyMap())
    /** Per site, its query, filters and sort. */
    val views: StateFlow<Map<String, BoardView>> = _views

    private val _issue = MutableStateFlow<IssueFetch?>(null)
    /** The ticket opened: loading, or its detail; null when none is or its read failed. */
    val issue: StateFlow<IssueFetch?> = _issue
    private var issueJob: Job? = null

    private val _starts = MutableStateFlow<Map<String, StartState>>(emptyMap())
    /** Starts by [ticketRef]: on their way, or the last one's error. */
    val starts: StateFlow<Map<String, StartState>> = _starts

    private val _opened = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 1)
    /** The session (host, id) a start brought up, to open in chat. */
    val opened: SharedFlow<Pair<String, String>> = _opened

    private val _policy = MutableStateFlow<PermissionPolicyResult?>(null)
    /** The permission policy last read; null while it is read. */
    val policy: StateFlow<PermissionPolicyResult?> = _policy

    private val _log = MutableStateFlow<List<ReviewLine>>(emptyList())
    /** How the actions went, the latest last; a ticket's lines carry its key. */
    val log: StateFlow<List<ReviewLine>> = _log

    /** Start the shared fleet poller. */
    fun start() = container.fleet.start()

    /** Shows [siteKey] and reads its board. */
    fun pickSite(siteKey: String) {
        _site.value = siteKey
        load(siteKey)
    }

    fun setView(siteKey: String, view: BoardView) = _views.update { it + (siteKey to view) }

    /** Reads [siteKey]'s tickets, statuses and repos; a failed read keeps what was read before, with the hub's reason. */
    fun load(siteKey: String) = viewModelScope.launch {
        val statuses = async { call { api.boardStatuses(siteKey) } }
        val repos = async { call { api.boardRepos(siteKey) } }
        val (tickets, error) = call { api.boardTickets(siteKey) }
        statuses.await().first?.let { s -> _statuses.update { it + (siteKey to s) } }
        val repoOptions = repos.await().first
        _read.update { read ->
            val before = read[siteKey]
            read + (siteKey to BoardSite(
                siteKey, siteKey, siteKey, online = false, error = error,
                fetchedAt = if (tickets != null) DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()) else before?.fetchedAt.orEmpty(),
                tickets = tickets ?: before?.tickets.orEmpty(),
                repoOptions = repoOptions ?: before?.repoOptions.orEmpty(),
            ))
        }
    }

    /** Reads ticket [key] in full into [issue]. */
    fun openIssue(siteKey: String, key: String) {
        issueJob?.cancel()
        _issue.value = IssueFetch.Pending
        issueJob = viewModelScope.launch {
            val (env, error) = settled({ it.pending }) { api.issue(siteKey, key) }
            val detail = env?.issue
            _issue.value = detail?.let { IssueFetch.Done(it) }
            when {
                detail == null -> say(error ?: env?.error.orEmpty().ifBlank { "the hub sent no issue" }, ReviewTone.BAD, key)
                env.stale -> say("From the hub's last copy: the site did not answer", ReviewTone.NEUTRAL, key)
            }
        }
    }

    fun closeIssue() {
        issueJob?.cancel()
        _issue.value = null
    }

    /** Moves [ticket] to status [to]; once the host has done it, the board is read again. */
    fun changeStatus(siteKey: String, ticket: JiraTicket, to: StatusOption) = viewModelScope.launch {
        val (post, error) = call { api.changeStatus(siteKey, ticket.key, to) }
        val failed = when {
            post == null -> error
            !post.ok -> post.error.orEmpty().ifBlank { "the hub refused the change" }
            else -> {
                val (res, late) = settled({ it.pending }) { api.statusResult(post.host, post.cmdId) }
                when {
                    res == null -> late
                    !res.ok -> res.error.orEmpty().ifBlank { "the status did not change" }
                    else -> null
                }
            }
        }
        if (failed != null) say(failed, ReviewTone.BAD, ticket.key)
        else {
            say("✓ Moved to ${to.name}", ReviewTone.GOOD, ticket.key)
            load(siteKey)
        }
    }

    /** Starts a session on ticket [key] in [repo]; once the fleet shows it, [opened] names it. */
    fun startTicket(siteKey: String, key: String, repo: String) {
        val ref = ticketRef(siteKey, key)
        if (_starts.value[ref]?.pending == true) return
        _starts.update { it + (ref to StartState(pending = true, at = System.currentTimeMillis())) }
        viewModelScope.launch {
            // Sessions already on the fleet are not the one this start makes.
            val known = container.fleet.state.value.agents.flatMap { it.sessions }.mapTo(HashSet()) { it.id }
            val (r, error) = call { api.startTicket(siteKey, key, buildJsonObject { put("repo", repo) }) }
            val failed = when {
                r == null -> error
                !r.ok -> r.error.ifBlank { "the hub refused the start" }
                else -> null
            }
            if (failed != null || r == null) {
                _starts.update { it + (ref to StartState(error = failed)) }
                return@launch say(failed.orEmpty(), ReviewTone.BAD, key)
            }
            if (r.queued) {
                _starts.update { it - ref }
                container.fleet.nudge()
                return@launch say("Queued, #${r.position}", ReviewTone.NEUTRAL, key)
            }
            _starts.update { it + (ref to StartState(true, r.cmdId, r.host, System.currentTimeMillis())) }
            say("Starting on ${r.host.bareKey()} in ${r.repo}" + if (r.needsClone) ", cloning it first" else "", ReviewTone.NEUTRAL, key)
            val onHost = { f: FleetState ->
                ticketSession(f.agents.filter { it.key == r.host }.map { a -> a.copy(sessions = a.sessions.filter { it.id !in known }) }, key)
            }
            val next = launch(start = CoroutineStart.UNDISPATCHED) {
                withTimeoutOrNull(45_000L) { container.fleet.state.first { onHost(it) != null } }
            }
            container.fleet.nudge()
            next.join()
            val session = onHost(container.fleet.state.value)
            if (session == null) {
                _starts.update { it + (ref to StartState(cmdId = r.cmdId, host = r.host, error = "the host didn't start the session in time")) }
                return@launch say("the host didn't start the session in time", ReviewTone.BAD, key)
            }
            _starts.update { it - ref }
            say("✓ Started on ${r.host.bareKey()}", ReviewTone.GOOD, key)
            _opened.tryEmit(session.first to session.second.id)
        }
    }

    /** Pins ticket [key]'s [kind] ("agent", "model", "runtime", "platform" or "triage") to [value]; blank unpins. */
    fun pin(siteKey: String, key: String, kind: String, value: String) {
        val at = System.currentTimeMillis()
        val body = when (kind) {
            "agent" -> turmaJson.encodeToJsonElement(TicketAgentPin.serializer(), TicketAgentPin(value, at))
            "model" -> turmaJson.encodeToJsonElement(TicketModelPin.serializer(), TicketModelPin(value, at))
            "runtime" -> turmaJson.encodeToJsonElement(TicketRuntimePin.serializer(), TicketRuntimePin(value, at))
            "platform" -> turmaJson.encodeToJsonElement(TicketPlatformPin.serializer(), TicketPlatformPin(value, at))
            else -> turmaJson.encodeToJsonElement(TriageActionPin.serializer(), TriageActionPin(value, at))
        }.jsonObject
        act(key, if (value.isBlank()) "Unpinned $kind" else "Pinned $kind ${value.bareKey()}") { api.pinTicket(siteKey, key, kind, body) }
    }

    fun setAutoStart(siteKey: String, on: Boolean) =
        act("", "Auto-start ${if (on) "on" else "off"} for $siteKey") { api.setAutoStart(siteKey, AutoStartRequest(on)) }

    fun setAutoMerge(siteKey: String, on: Boolean) =
        act("", "Auto-merge ${if (on) "on" else "off"} for $siteKey") { api.setAutoMerge(siteKey, AutoMergeRequest(on)) }

    /** Gives [siteKey] colour [slot] of the palette, or back to an automatic one for null. */
    fun setColor(siteKey: String, slot: Int?) =
        act("", "Colour of $siteKey saved") { api.setOrgColor(siteKey, OrgColorRequest(slot, auto = slot == null)) }

    /** Reads [siteKey]'s permission policy into [policy]. */
    fun loadPolicy(siteKey: String) = viewModelScope.launch {
        _policy.value = null
        _policy.value = policyOf { api.permissionPolicy(siteKey) }
    }

    fun savePolicy(siteKey: String, text: String) = viewModelScope.launch {
        val p = policyOf { api.savePermissionPolicy(siteKey, buildJsonObject { put("text", text) }) }
        if (p.error != null) say(p.error, ReviewTone.BAD)
        else say("✓ Permission policy of $siteKey saved" + if (p.isDefault) " (the default)" else "", ReviewTone.GOOD)
    }

    /** Has a host build an epic on [siteKey] from [idea], in [repo]; the build shows with the fleet. */
    fun buildEpic(siteKey: String, title: String, idea: String, repo: String) = viewModelScope.launch {
        val (r, error) = call { api.buildEpic(siteKey, buildJsonObject { put("title", title); put("idea", idea); put("repo", repo) }) }
        val failed = when {
            r == null -> error
            !r.ok -> r.error.orEmpty().ifBlank { "the hub refused the epic" }
            else -> null
        }
        if (failed != null) say(failed, ReviewTone.BAD)
        else {
            say("✓ Building the epic “$title”", ReviewTone.GOOD)
            container.fleet.nudge()
        }
    }

    private fun act(key: String, done: String, block: suspend () -> Response<OkResponse>) = viewModelScope.launch {
        val (r, error) = call(block)
        val failed = if (r == null) error else r.error.ifBlank { "the hub refused it" }.takeIf { !r.ok }
        if (failed != null) say(failed, ReviewTone.BAD, key)
        else {
            say("✓ $done", ReviewTone.GOOD, key)
            container.fleet.nudge()
        }
    }

    private fun say(text: String, tone: ReviewTone, key: String = "") = _log.update { (it + ReviewLine(text, tone, key)).takeLast(20) }

    private suspend fun policyOf(block: suspend () -> Response<PermissionPolicyResponse>): PermissionPolicyResult = try {
        permissionPolicyResult(block())
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        PermissionPolicyResult(null, false, "the hub is unreachable")
    }
}

private fun sitesOf(f: FleetState, org: Set<String>): List<String> =
    scopedAgents(f.agents, org).filter { it.jira?.configured == true }.map { it.siteKeyOf() }.filter { it.isNotEmpty() }.distinct()

/** [block]'s body, else why there is none: the hub's reason, or that it could not be reached. */
private suspend fun <T> call(block: suspend () -> Response<T>): Pair<T?, String?> = try {
    val r = block()
    val body = r.body()
    when {
        !r.isSuccessful -> null to hubErrorMessage(r)
        body == null -> null to "the hub answered HTTP ${r.code()} with no body"
        else -> body to null
    }
} catch (ce: CancellationException) {
    throw ce
} catch (_: Exception) {
    null to "the hub is unreachable"
}

/** [call] of [block], asked again while its answer is [pending] (600 ms growing to 3 s), within 45 s. */
private suspend fun <T> settled(pending: (T) -> Boolean, block: suspend () -> Response<T>): Pair<T?, String?> {
    val deadline = System.currentTimeMillis() + 45_000L
    var delayMs = 600L
    while (System.currentTimeMillis() < deadline) {
        val got = call(block)
        if (got.first?.let(pending) != true) return got
        delay(delayMs)
        delayMs = (delayMs * 3 / 2).coerceAtMost(3_000L)
    }
    return null to "the host didn't answer in time"
}
