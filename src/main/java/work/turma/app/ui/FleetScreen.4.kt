package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.turma.app.core.LiveState
import work.turma.app.core.ageStr
import work.turma.app.core.attentionDialog
import work.turma.app.core.attentionFor
import work.turma.app.core.attentionHintLine
import work.turma.app.core.attentionLabel
import work.turma.app.core.attentionStalled
import work.turma.app.core.attentionSuggested
import work.turma.app.core.sessionName
import work.turma.app.core.waitingRow
import work.turma.app.core.workLine
import work.turma.app.model.SessionInfo
import work.turma.app.ui.theme.TurmaColors

// Draws a single session card: its name, state, pills, attention notes,
// and the actions shown for it.
@Composable
private fun SessionCard(info: SessionInfo, state: LiveState, now: Long,
                        pendingKind: String?, onClick: () -> Unit, onActions: () -> Unit,
                        onCancelQueued: () -> Unit) {
    // A blank status is treated as stopped for both the pill and the status lines.
    val st = info.status.ifBlank { "stopped" }
    // A pending kill overrides the status pill and the status text below.
    val killing = pendingKind == "kill"
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    TurmaCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A queued session's dot is drawn as waiting.
            StateDot(if (st == "queued") LiveState.WAITING else state)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(sessionName(info), Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    when {
                        killing -> Pill("stopping", tint = TurmaColors.waiting)
                        // A running session gets no pill; the dot already shows its state.
                        st == "running" -> {}
                        st == "queued" -> Pill("queued", tint = TurmaColors.waiting)
                        st == "error" -> Pill("error", tint = MaterialTheme.colorScheme.error)
                        else -> Pill(st)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    sessionTags(info, muted)
                }
                // The RC line appears only when an RC name is set.
                if (info.rcName.isNotBlank())
                    Text("RC " + info.rcName, color = muted, fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                // The session's current work line.
                workLine(info)?.let { wl ->
                    Text(wl.text, color = if (wl.risk) TurmaColors.waitingText else muted,
                        fontWeight = FontWeight.SemiBold, maxLines = 2,
                        style = MaterialTheme.typography.bodySmall)
                }
                // While stopping, this note replaces the running or queued status line.
                if (killing) Text("shutting down\u2026", color = muted, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall)
                else when {
                    st == "running" -> {
                        // Attention label (with its age) when idle, stalled or in a dialog;
                        // otherwise the live state, or the waiting row while waiting.
                        val at = if (state == LiveState.IDLE || attentionStalled(info.attention) ||
                            attentionDialog(info.attention)) attentionLabel(info.attention) else null
                        // The age is kept only when an attention label was chosen, so a plain
                        // live-state line never carries an attention age.
                        val atAge = attentionFor(info.attention, now).takeIf { at != null } ?: ""
                        // The waiting row replaces everything else only while waiting with no
                        // attention label; an idle, stalled or dialog label wins over it.
                        val when4 = if (at == null && state == LiveState.WAITING) waitingRow(info, now) else null
                        // Order of precedence: waiting row, then attention label, then the live
                        // state label.
                        var main = when4 ?: (at ?: liveStateLabel(state, info.session))
                        // The age is added only to a label, never to the waiting row. Non-breaking
                        // spaces keep the dot joined to the text on both sides.
                        if (when4 == null && atAge.isNotEmpty()) main += "\u00a0·\u00a0" + atAge
                        Text(main,
                            color = if (at != null && attentionStalled(info.attention))
                                MaterialTheme.colorScheme.error else muted,
                            maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    }
                    st == "queued" -> {
                        // With no queued time there is no age suffix, only the reason.
                        val sinceAge = info.queuedAt.takeIf { it.isNotBlank() }?.let { " · " + ageStr(it, now) } ?: ""
                        Text("queued — ${queuedReasonText(info.queuedReason)}$sinceAge",
                            color = TurmaColors.waitingText, maxLines = 1,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The last question put to the user, in quotes.
                info.session?.question?.takeIf { it.isNotBlank() }?.let {
                    Text("\u201C$it\u201D",
                        color = TurmaColors.waitingText, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Why a permission-waiting session is waiting.
                if (info.attention?.state == "needs-you:permission")
                    info.attention?.why?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = TurmaColors.waitingText, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                    }
                // Hint and suggestion are hidden once a kill is pending, even though the status is
                // still running.
                if (st == "running" && !killing) {
                    // The attention hint line and its suggestion.
                    val hint = attentionHintLine(info.attention)
                    if (hint.isNotEmpty()) Text(hint, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                    val sugg = attentionSuggested(info.attention)
                    if (sugg.isNotEmpty()) Text(sugg, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // The error text is shown only with the error status and a non-blank message.
                if (st == "error" && info.errorMsg.isNotBlank())
                    Text(info.errorMsg, color = MaterialTheme.colorScheme.error,
                        maxLines = 2, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    sessionStatusTags(info, now, muted)
                }
                // The context meter is shown only for running sessions; a blank status never
                // matches.
                if (info.status == "running") ContextMeterBar(info, Modifier.fillMaxWidth().padding(top = 4.dp))
                // The PR row is omitted entirely when there are no PRs, so it adds no spacing.
                if (info.prs.isNotEmpty())
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) { sessionPrTags(info) }
            }
            // While an action is pending the action slot shows a busy note instead;
            // a queued session offers only cancel.
            if (pendingKind != null) {
                // Any pending kind not listed here shows the generic label.
                val busyLabel = when (pendingKind) {
                    "resume" -> "Resuming…"; "start" -> "Starting…"; "kill" -> "Killing…"
                    "delete" -> "Deleting…"; "restart" -> "Restarting…"; else -> "Working…"
                }
                Text(busyLabel, modifier = Modifier.padding(end = 6.dp), color = muted,
                    style = MaterialTheme.typography.labelMedium)
            } else if (st == "queued") {
                // First tap on "Cancel" asks to confirm; a tap on "Confirm" cancels.
                var confirming by remember(info.id) { mutableStateOf(false) }
                // The effect restarts on every change of confirming, and the run for the old value
                // is cancelled.
                LaunchedEffect(confirming) { confirmationTimeout(confirming) }
                GhostButton(if (confirming) "Confirm" else "Cancel", onClick = {
                    if (confirming) { confirming = false; onCancelQueued() } else { confirming = true }
                })
            } else IconButton(onClick = onActions) { IconActions() }
        }
    }
}
