/*
 * Adapts ChatViewModel.attach into a plain function value that passes the picked URIs through
 * unchanged.
 */
package work.turma.app.ui

import android.net.Uri

import work.turma.app.vm.ChatViewModel

// Reference to `ChatViewModel::attach`.
internal class AttachFilesRef(private val receiver: ChatViewModel) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>): Unit = receiver.attach(uris)
}
