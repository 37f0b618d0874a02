package work.turma.app.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import work.turma.app.TurmaApplication
import work.turma.app.model.ArchiveSession
import work.turma.app.net.archiveMissingMessage
import work.turma.app.net.hubErrorMessage

/** An archived transcript for the ended-session view: the one a host keeps under a transcript id. */
class ArchiveViewModel(app: Application) : AndroidViewModel(app) {
    private val container = (app as TurmaApplication).container

    /** [open]: the archived transcript shown, null when none; [error]: why it could not be read. */
    data class Ui(val open: ArchiveSession? = null, val error: String? = null)

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    /** Reads [host]'s archive and opens transcript [tid] from it. */
    fun openTranscript(host: String, tid: String) {
        viewModelScope.launch {
            runCatching { container.client.api.archive(host) }
                .onSuccess { r -> _ui.value = Ui(open = r.sessions.firstOrNull { it.transcriptId == tid }) }
                .onFailure { _ui.value = Ui(error = archiveMissingMessage(it) ?: hubErrorMessage(it) ?: "the archive could not be read") }
        }
    }

    fun closeTranscript() {
        _ui.value = Ui()
    }
}
