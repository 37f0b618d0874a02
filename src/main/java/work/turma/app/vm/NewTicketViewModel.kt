package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import work.turma.app.TurmaApplication
import work.turma.app.core.CreateMetaFetch
import work.turma.app.core.CreateResultFetch
import work.turma.app.core.siteKeyOf
import work.turma.app.model.CreateTicketRequest
import work.turma.app.model.FleetState
import work.turma.app.net.HubApi
import work.turma.app.net.hubErrorMessage

/**
 * The header's new-ticket form: the sites a ticket can go to, the picked site's projects and the
 * picked project's work types (each fetched with [fetchCreateMetaFrom]), and the submit's outcome.
 */
class NewTicketViewModel(app: Application) : AndroidViewModel(app) {
    private val container = (app as TurmaApplication).container

    /** Site keys of the hosts whose org has Jira configured. */
    val sites: StateFlow<List<String>> = container.fleet.state.map(::ticketSites)
        .stateIn(viewModelScope, SharingStarted.Eagerly, ticketSites(container.fleet.state.value))

    private val _projects = MutableStateFlow<CreateMetaFetch?>(null)
    val projects: StateFlow<CreateMetaFetch?> = _projects

    private val _types = MutableStateFlow<CreateMetaFetch?>(null)
    val types: StateFlow<CreateMetaFetch?> = _types

    private val _result = MutableStateFlow<CreateResultFetch?>(null)
    val result: StateFlow<CreateResultFetch?> = _result

    private var projectsJob: Job? = null
    private var typesJob: Job? = null

    /** Loads [site]'s projects, dropping what was loaded for another site. [retry] asks the hub to fetch anew. */
    fun pickSite(site: String, retry: Boolean = false) {
        projectsJob?.cancel()
        typesJob?.cancel()
        _types.value = null
        _projects.value = CreateMetaFetch.Pending
        projectsJob = viewModelScope.launch { _projects.value = fetchCreateMetaFrom(container.client.api, site, null, retry) }
    }

    /** Loads the work types of [project] on [site]. */
    fun pickProject(site: String, project: String, retry: Boolean = false) {
        typesJob?.cancel()
        _types.value = CreateMetaFetch.Pending
        typesJob = viewModelScope.launch { _types.value = fetchCreateMetaFrom(container.client.api, site, project, retry) }
    }

    /** Files [request] on [site]; a submit in flight is not repeated. */
    fun create(site: String, request: CreateTicketRequest) {
        if (_result.value == CreateResultFetch.Pending) return
        _result.value = CreateResultFetch.Pending
        viewModelScope.launch { _result.value = createTicketOn(container.client.api, site, request) }
    }

    /** Back to an empty outcome, for the next ticket. */
    fun clearResult() {
        _result.value = null
    }
}

private fun ticketSites(fleet: FleetState): List<String> =
    fleet.agents.filter { it.jira?.configured == true }.map { it.siteKeyOf() }.distinct()

/**
 * Files [request] on [siteKey], then polls the host's result while it is pending (600 ms growing to
 * 3 s, within 45 s): the created key with its link and any warning, or the hub's or host's error.
 */
internal suspend fun createTicketOn(api: HubApi, siteKey: String, request: CreateTicketRequest): CreateResultFetch {
    try {
        val resp = api.createTicket(siteKey, request)
        if (!resp.isSuccessful) return CreateResultFetch.Error(hubErrorMessage(resp))
        val started = resp.body() ?: return CreateResultFetch.Error("the hub answered HTTP ${resp.code()} with no body")
        if (!started.ok) return CreateResultFetch.Error(started.error ?: "the hub refused the ticket")
        val deadline = System.currentTimeMillis() + 45_000L
        var delayMs = 600L
        while (System.currentTimeMillis() < deadline) {
            val poll = api.createResult(started.host, started.cmdId)
            if (!poll.isSuccessful) return CreateResultFetch.Error(hubErrorMessage(poll))
            val env = poll.body() ?: return CreateResultFetch.Error("the hub answered HTTP ${poll.code()} with no body")
            when {
                env.pending -> {
                    delay(delayMs)
                    delayMs = (delayMs * 3 / 2).coerceAtMost(3_000L)
                }
                !env.error.isNullOrBlank() -> return CreateResultFetch.Error(env.error)
                !env.key.isNullOrBlank() -> return CreateResultFetch.Created(env.key, env.url.orEmpty(), env.warning.orEmpty())
                else -> return CreateResultFetch.Error("the host answered without a ticket key")
            }
        }
        return CreateResultFetch.Error("the host didn't answer in time")
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        return CreateResultFetch.Error("the hub is unreachable")
    }
}
