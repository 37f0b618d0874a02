package work.turma.app.net

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import work.turma.app.data.Config
import work.turma.app.model.FleetState
import work.turma.app.model.HolidaySettings
import work.turma.app.model.Meeting

/**
 * The shared fleet poller behind `container.fleet`: once started it reads the hub's fleet every
 * [periodMs], and at once when nudged. A failed read keeps the last fleet and says why in
 * `error`; a change of hub or account starts over from an empty, loading fleet.
 */
class FleetPoller(
    private val client: HubClient,
    private val config: Config,
    private val scope: CoroutineScope,
    private val periodMs: Long = 5_000L,
) {
    private val _state = MutableStateFlow(FleetState())
    val state: StateFlow<FleetState> = _state.asStateFlow()

    /** Whether a live fleet stream is up. This source only polls, so it never is, and readers that
     *  poll for themselves while the stream is down keep doing so. */
    val streamUp: StateFlow<Boolean> = MutableStateFlow(false)

    /** A count of the calendar frames the stream pushed. This source has no stream, so it stays 0 and
     *  the calendar polls for itself. */
    val calendarFrames: StateFlow<Int> = MutableStateFlow(0)

    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    /** Starts polling; further calls while it runs do nothing. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            var who: Config.Settings? = null
            while (true) {
                val s = config.current
                if (who != null && (s.baseUrl != who.baseUrl || s.user != who.user || s.configured != who.configured)) {
                    _state.value = FleetState()
                }
                who = s
                if (s.configured) read()
                withTimeoutOrNull(periodMs) { wake.receive() }
            }
        }
    }

    /** Reads again now instead of at the next tick. */
    fun nudge() {
        wake.trySend(Unit)
    }

    /** Asks again after [host]: a poll has no connection of its own to a host, so this reads the
     *  fleet (and with it the host's tunnel state) now. */
    fun reconnect(@Suppress("UNUSED_PARAMETER") host: String) = nudge()

    /** Puts [meeting], as the hub just answered it, in place of its older copy on [site] until the next read. */
    fun patchMeeting(site: String, meeting: Meeting) = _state.update { s ->
        val list = s.answer.meetingProposals[site] ?: return@update s
        s.copy(answer = s.answer.copy(meetingProposals = s.answer.meetingProposals +
            (site to list.map { if (it.meetingId == meeting.meetingId) meeting else it })))
    }

    /** Puts [site]'s holiday [settings], as the hub just answered them, in the fleet until the next read. */
    fun patchHolidaySettings(site: String, settings: HolidaySettings) = _state.update { s ->
        s.copy(answer = s.answer.copy(holidaySettings = s.answer.holidaySettings + (site to settings)))
    }

    private suspend fun read() {
        try {
            _state.value = FleetState(client.api.agents(), loading = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, error = hubErrorMessage(e) ?: "Could not reach the hub.")
        }
    }
}
