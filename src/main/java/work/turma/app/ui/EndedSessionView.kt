package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import work.turma.app.core.Verbosity
import work.turma.app.core.ageStr
import work.turma.app.vm.ArchiveViewModel
import work.turma.app.vm.FleetViewModel

/** Resumes ended session [e] (see [FleetViewModel.resumeEndedSession]). */
fun resumeEnded(vm: FleetViewModel, e: EndedSession) = vm.resumeEndedSession(e) { _, _ -> }

/** An ended session of [host] by transcript [tid]: the fleet's record of it, else the host's
 *  archived transcript; Resume runs it again and hands over through [onResumed]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EndedSessionView(host: String, tid: String, onBack: () -> Unit, onResumed: (String, String) -> Unit, showBack: Boolean) {
    val fleetVm: FleetViewModel = viewModel()
    val archiveVm: ArchiveViewModel = viewModel()
    val fleet by fleetVm.fleet.collectAsStateWithLifecycle()
    val arch = archiveVm.ui.collectAsStateWithLifecycle()
    val agent = fleet.agents.firstOrNull { it.key == host }
    val session = sessionLists(listOfNotNull(agent), emptySet(), 0L, emptyList()).ended.firstOrNull { it.transcriptId == tid }
    val found = session != null
    DisposableEffect(host, tid, found) {
        if (!found) archiveVm.openTranscript(host, tid)
        TranscriptCloser(archiveVm)
    }
    val verbosity = remember { mutableStateOf(Verbosity.FOLD) }
    Scaffold(topBar = { EndedSessionTopBar(session, agent, host, arch, showBack, onBack, verbosity, fleetVm, onResumed, agent?.online == true)() }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (session != null) {
                Text(
                    listOf(session.status.ifBlank { "ended" }, session.endedAt.takeIf { it.isNotBlank() }?.let { ageStr(it, System.currentTimeMillis()) })
                        .filterNotNull().joinToString(" · "),
                )
                if (session.errorMsg.isNotBlank()) Text(session.errorMsg, color = MaterialTheme.colorScheme.error)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { EndedSessionPrBadges(session)(this) }
            } else {
                arch.value.open?.summary?.takeIf { it.isNotBlank() }?.let { Text(it) }
                arch.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            Text("Transcript $tid", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
