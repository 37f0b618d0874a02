/*
 * Draws the meeting-capture strip. It shows a banner for each active capture, setup and error
 * lines for each capture host, and a form to start a new capture on a free host. Host lists come
 * from core helpers that run on every composition, so the bar always reflects the agents and sites
 * the caller passes in. Start and stop requests go out through onStart and onStop. The busy set,
 * keyed by agent key, marks hosts with a request under way and disables their buttons. The form
 * closes only when the caller runs the onStarted callback it is given.
 */
package work.turma.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import work.turma.app.core.activeCaptures
import work.turma.app.core.captureDefaultHost
import work.turma.app.core.captureErrorShown
import work.turma.app.core.captureFree
import work.turma.app.core.captureHostLabel
import work.turma.app.core.captureHosts
import work.turma.app.model.AgentInfo
import work.turma.app.ui.theme.TurmaColors

/**
 * Capture: records a meeting on a host agent, which transcribes it there, so audio never leaves the host.
 *
 * Its states:
 *  - LIVE: a red live-region banner with Stop.
 *  - SETTING UP: speech models are being set up on the host.
 *  - FAILED: the reason reported by the agent.
 *  - OFFLINE: in critical colour; whether it still records is unknown until the host is back.
 */
@Composable
fun CaptureBar(
    agents: List<AgentInfo>,
    sites: Set<String>,
    busy: Set<String>,
    now: Long,
    onStart: (agentKey: String, title: String, onStarted: () -> Unit) -> Unit,
    onStop: (agentKey: String, meetingId: String) -> Unit,
) {
    // Both lists are recomputed from the parameters on every composition and hold no state of
    // their own.
    val hosts = captureHosts(agents, sites)
    val active = activeCaptures(agents, sites)

    // This state is declared before the early return, so it is kept while the bar draws nothing.
    // rememberSaveable also keeps it across configuration changes.
    var formOpen by rememberSaveable { mutableStateOf(false) }
    var chosenHost by rememberSaveable { mutableStateOf("") }
    var title by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }

    // With no capture host and no active capture, the bar takes no space at all.
    if (hosts.isEmpty() && active.isEmpty()) return

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {

        // ── LIVE captures ───────────────────────────────────────────────────
        active.forEach { info ->
            val recording = info.capture?.active ?: return@forEach
            // An offline host gets only a warning line and no Stop button, since a stop request
            // cannot reach it.
            if (!info.online) {
                // An offline host might still be recording the meeting. Say so.
                Text("${captureHostLabel(info)} went offline while capturing " +
                    "${recording.title.ifBlank { "a meeting" }}; whether it still records is unknown until it " +
                    "is back.", color = TurmaColors.criticalText, style = MaterialTheme.typography.bodySmall)
                return@forEach
            }
            // Stopping is true if the agent reports the "stopping" state or a local request for
            // this agent is in busy. Either one disables Stop and changes its label.
            val stopping = recording.state == "stopping" || info.key in busy
            Row(Modifier.fillMaxWidth().testTag("cap-live")
                .background(TurmaColors.critical.copy(0.12f), RoundedCornerShape(8.dp))
                .border(1.dp, TurmaColors.critical, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(TurmaColors.critical, CircleShape))
                Column(Modifier.weight(1f)) {
                    Text("Turma is capturing", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium)
                    // A startedAt of 0 or less is treated as unknown, and the "since" part is
                    // dropped. Otherwise it is formatted as a short local time, giving for example
                    // " · since 3:05 PM".
                    val since = if (recording.startedAt > 0) " · since " +
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(recording.startedAt)) else ""
                    Text("${recording.title.ifBlank { "a meeting" }} · on ${captureHostLabel(info)}$since",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Stop is disabled while a stop is already under way.
                OutlinedButton(onClick = { onStop(info.key, recording.meetingId) }, enabled = !stopping,
                    modifier = Modifier.testTag("cap-stop")) { Text(if (stopping) "Stopping…" else "Stop") }
            }
        }

        // ── SETTING UP / FAILED / errors ────────────────────────────────────
        hosts.forEach { info ->
            val capture = info.capture ?: return@forEach
            // Only the "running" and "failed" setup states produce a line. A null setup or any
            // other state shows nothing.
            val setupLine = when {
                capture.setup?.state == "running" -> "Setting up speech models on ${captureHostLabel(info)} " +
                    "(a few minutes, once)…"
                capture.setup?.state == "failed" -> "Speech model setup failed on ${captureHostLabel(info)}: " +
                    capture.setup.error.ifBlank { "unknown error" }
                else -> null
            }
            if (setupLine != null) {
                Text(setupLine, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The helper receives now, so whether an error is still shown can depend on the time
            // the caller passes in.
            captureErrorShown(info, now)?.let { error ->
                Text("${captureHostLabel(info)}: $error", color = TurmaColors.criticalText,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        // ── Start a capture ─────────────────────────────────────────────────
        val free = captureFree(hosts)
        // The open button and the form appear only while at least one host is free. If the last
        // free host goes busy, the form vanishes, but its saved state remains.
        if (free.isNotEmpty()) {
            if (!formOpen) {
                // Opening the form always unticks consent and preselects the default host, so
                // consent from an earlier attempt never carries over. The title is left as it was.
                OutlinedButton(onClick = { formOpen = true; agreed = false
                        chosenHost = captureDefaultHost(hosts)?.key ?: "" },
                    modifier = Modifier.fillMaxWidth().testTag("cap-open")) { Text("Capture a meeting") }
            } else {
                // The fallback order is the picked host if it is still free, then the default
                // host, then the first free host. For example, if the picked host has just become
                // busy, the default host is used. free.first() cannot throw here because free is
                // non-empty.
                val host = free.firstOrNull { it.key == chosenHost } ?: captureDefaultHost(hosts) ?: free.first()
                Column(Modifier.fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp)).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {

                    // Where this will record is always shown; with several free hosts it can be picked.
                    if (free.size > 1) {
                        // Plain remember is used here, so the menu closes on a configuration
                        // change. Only the chosen host key is saved.
                        var open by remember { mutableStateOf(false) }
                        Box {
                            TextButton(onClick = { open = true }, modifier = Modifier.testTag("cap-host")) {
                                Text("Host: ${captureHostLabel(host)} ▾")
                            }
                            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                                free.forEach { h ->
                                    DropdownMenuItem(onClick = { chosenHost = h.key; open = false },
                                        text = { HostMenuItemText(h) })
                                }
                            }
                        }
                    } else {
                        Text("Records on ${captureHostLabel(host)}", style = MaterialTheme.typography.bodyMedium)
                    }

                    // Input is cut to 300 characters, so pasting 350 characters keeps the first
                    // 300.
                    OutlinedTextField(value = title, onValueChange = { title = it.take(300) },
                        singleLine = true, placeholder = { Text("Meeting name or code (optional)") },
                        modifier = Modifier.fillMaxWidth().testTag("cap-title"))

                    // What is recorded and where the audio goes, stated plainly.
                    Text("Records this host's microphone and the meeting's sound, and transcribes it on the host. " +
                        "Audio never leaves it.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)

                    // Consent is confirmed here and never defaulted on; Start stays disabled until it is ticked.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(agreed, { agreed = it }, modifier = Modifier.testTag("cap-consent"))
                        Text("Everyone in this meeting has been told it is being recorded",
                            style = MaterialTheme.typography.bodyMedium)
                    }

                    // Starting is checked for the host currently shown, so switching to a host
                    // that is not busy enables Start again, provided consent is ticked.
                    val starting = host.key in busy
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            onStart(host.key, title) {
                                formOpen = false; title = ""; agreed = false
                            }
                        }, enabled = agreed && !starting, modifier = Modifier.testTag("cap-start")) {
                            Text(if (starting) "Starting…" else "Start recording")
                        }
                        // Cancel only hides the form. The title survives for the next opening,
                        // while consent is reset when the form reopens.
                        TextButton(onClick = { formOpen = false }) { Text("Cancel", maxLines = 1) }
                    }
                }
            }
        }
    }
}

/**
 * Each menu row shows the host label and, in monospace below it, the hostname, or "—" when the
 * hostname is null.
 */
@Composable
private fun HostMenuItemText(host: AgentInfo) = Column {
    Text(captureHostLabel(host), fontWeight = FontWeight.SemiBold)
    Text(host.snap.hostname ?: "—", style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
}
