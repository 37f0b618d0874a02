/*
 * Hands the ViewModel framework a ChatViewModel built from the stored application, host and
 * session id.
 */
package work.turma.app.vm

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds a [ChatViewModel] already keyed to one agent + session. */
class ChatViewModelFactory(
    private val app: Application,
    private val host: String,
    private val sessionId: String,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because every modelClass gets a ChatViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(app, host, sessionId) as T
}
