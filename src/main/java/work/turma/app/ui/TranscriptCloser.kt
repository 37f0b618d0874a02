package work.turma.app.ui

import androidx.compose.runtime.DisposableEffectResult

import work.turma.app.vm.ArchiveViewModel

/**
 * Closes the open transcript when the effect leaves the composition.
 */
class TranscriptCloser(
    internal val archiveVm: ArchiveViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        archiveVm.closeTranscript()
    }
}
