package work.turma.app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import work.turma.app.BuildConfig
import work.turma.app.core.AvailableUpdate
import work.turma.app.data.Config

/**
 * Asks the hub which release of the app is current. [available] holds a newer release than this
 * build; [tooOld] is true when the hub no longer serves this build. Both stay as they are when the
 * hub can't be asked.
 */
class Updater(private val client: HubClient, private val config: Config, private val scope: CoroutineScope) {
    private val _available = MutableStateFlow<AvailableUpdate?>(null)
    val available: StateFlow<AvailableUpdate?> = _available.asStateFlow()

    private val _tooOld = MutableStateFlow(false)
    val tooOld: StateFlow<Boolean> = _tooOld.asStateFlow()

    /** Checks in the background; without a configured hub there is nobody to ask. */
    fun check() {
        if (!config.current.configured) return
        scope.launch {
            val release = runCatching { client.api.appRelease() }.getOrNull() ?: return@launch
            _available.value = release
                .takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.downloadUrl.isNotBlank() }
                ?.let { AvailableUpdate(it.version, it.downloadUrl) }
            _tooOld.value = BuildConfig.VERSION_CODE < release.minVersionCode
        }
    }
}
