package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.model.FleetState
import work.turma.app.net.hubErrorMessage
import java.util.concurrent.CancellationException

/**
 * The Daily Brief, backed by the shared fleet poller; `runNow` nudges it once a
 * manual generation request has been answered.
 */
class BriefViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as TurmaApplication).container

    /** The shared fleet snapshot. */
    val fleet: StateFlow<FleetState> get() = container.fleet.state

    /** The stored org/group filter. */
    val orgFilter: StateFlow<Set<String>> get() = container.org.stored

    /** Start the shared fleet poller. */
    fun start() = container.fleet.start()

    /** Sites with a manual generation in flight (drives the per-section Run spinner). */
    private val _asking = MutableStateFlow<Set<String>>(emptySet())
    val asking: StateFlow<Set<String>> = _asking

    /** One-shot notices (a failed Run). */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    /** Ask the hub to generate the site's brief now; a refusal carries the hub's own
     *  reason as the notice. */
    fun runNow(siteKey: String): Job = viewModelScope.launch {
        // A second Run for a site already in flight is ignored, so only one request per site is
        // outstanding.
        if (siteKey in _asking.value) return@launch
        _asking.value = _asking.value + siteKey
        val refused = try {
            val resp = container.client.api.runDailyBrief(siteKey)
            when {
                !resp.isSuccessful -> hubErrorMessage(resp)
                // A `null` body counts as success, and a refusal with a blank reason gets a
                // fallback notice.
                resp.body()?.ok == false -> resp.body()!!.error.ifBlank { "the hub did not start a brief" }
                else -> null
            }
        } catch (ce: CancellationException) {
            // The site must leave the spinner set before cancellation propagates; otherwise it
            // stays stuck and every later Run for it is ignored.
            _asking.value = _asking.value - siteKey
            throw ce
        } catch (_: Exception) {
            "the hub is unreachable"
        }
        _asking.value = _asking.value - siteKey
        // `tryEmit` never suspends. With no collector the notice is lost, and it is also dropped
        // once 8 notices are waiting.
        if (refused != null) _messages.tryEmit("✗ $refused")
        // The poller is nudged whether the Run succeeded or failed.
        container.fleet.nudge()
    }
}
