/*
 * Draws the Material 3 top app bar for an ended session. The title and repo come from the session
 * when it is present, and otherwise from the archive view model's open transcript, which is read
 * through State so that changes recompose the bar. The settings menu writes into the shared
 * verbosity state. The Resume action is shown only when a session exists and is enabled only while
 * online. After resumeEnded runs, the click either hands the host and session id to onResumed or
 * calls onBack.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import work.turma.app.core.Verbosity
import work.turma.app.model.AgentInfo
import work.turma.app.vm.ArchiveViewModel
import work.turma.app.vm.FleetViewModel

/**
 * Top bar of an ended session: title, optional back button, settings menu and resume action.
 */
internal class EndedSessionTopBar(
    internal val session: EndedSession?,
    internal val agent: AgentInfo?,
    internal val host: String,
    internal val archState: State<ArchiveViewModel.Ui>,
    internal val showBack: Boolean,
    internal val onBack: Function0<Unit>,
    internal val verbosity: MutableState<Verbosity>,
    internal val fleetVm: FleetViewModel,
    internal val onResumed: Function2<String, String, Unit>,
    internal val online: Boolean
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Title fallback: a non-null session name is used as is, even when blank. Otherwise a
        // non-blank archive summary is used, and otherwise "Ended session". For example, a null
        // session with a summary of "  " shows "Ended session". The repo follows the same chain
        // but ends in "—".
        TopAppBar(
            title = { val title = session?.name
                    ?: archState.value.open?.summary?.takeIf { it.isNotBlank() }
                    ?: "Ended session";
                val repo = session?.repo?.takeIf { it.isNotBlank() }
                    ?: archState.value.open?.repo?.takeIf { it.isNotBlank() }
                    ?: "—";
                Column {
                    Text(
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The device is shown when it is non-blank, and otherwise the host. So an
                    // agent with a blank device on host "h" and no repo reads "h · —".
                    Text(
                        text = "${agent?.device?.takeIf { it.isNotBlank() } ?: host} · $repo",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        fontFamily = FontFamily.Monospace
                    )
                } },
            navigationIcon = {
                if (showBack) IconButton(onClick = onBack) {
                    // Only composed when showBack is true, so the bar has no navigation slot
                    // content otherwise.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.size(20.dp)
                    )
                }
            },
            actions = {
                ChatSettingsMenu(verbosity.value) { verbosity.value = it };
                val s = session;
                if (s != null) {
                    // The click works on s, the non-null session captured at composition, not on
                    // the session property.
                    GhostButton(
                        label = "Resume",
                        enabled = online,
                        onClick = {
                            resumeEnded(fleetVm, s);
                            // Non-resumable sessions hand over to the new live chat; resumable ones just go back.
                            if (s.kind != EndedKind.RESUMABLE) onResumed(host, s.id) else onBack()
                        }
                    )
                }
            }
        )
    }
}
