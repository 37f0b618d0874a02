/*
 * Draws one host's card: a header row that shows the host's identity and status pills, and a body
 * that appears below it when the card is expanded. The caller owns the expanded state, so it
 * passes in `expanded` and flips it through `onToggle`; this composable keeps no state of its own
 * apart from one remembered click lambda. Each pill is worked out from the `AgentInfo` fields on
 * every recomposition. The body is handed off to `HostSectionExpanded`, along with the pending map
 * and most of the callbacks.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import work.turma.app.core.bareKey
import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.FleetViewModel

/**
 * One host's card: a clickable header row with the expand icon, device name, agent label and
 * status pills, plus the body shown while the card is expanded.
 */
@Composable
internal fun HostSection(
  agent: AgentInfo,
  color: Color?,
  now: Long,
  expanded: Boolean,
  pending: Map<String, FleetViewModel.SessPending>,
  onToggle: () -> Unit,
  onComposeSpawn: (repo: String, model: String, yolo: Boolean) -> Unit,
  onResume: (key: String, session: RepoInfo) -> Unit,
  onPrune: (key: String, session: String) -> Unit,
  onDeleteRepo: (key: String, session: String) -> Unit,
  onRestart: (key: String) -> Unit,
  onClone: (key: String, name: String, url: String?) -> Unit,
  onOpenSession: (key: String, session: String) -> Unit,
  onSessionActions: (key: String, session: SessionInfo) -> Unit,
  onCancelQueued: (key: String, work: SessionInfo) -> Unit,
) {
  TurmaCard(modifier = Modifier.fillMaxWidth(), color = color) {
    Column(Modifier.fillMaxWidth()) {
      // `clickable` comes before `padding`, so the padded area also responds to taps, and a tap
      // anywhere on the row toggles the card.
      Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The icon has no content description because the whole clickable row already carries the
        // toggle action.
        Icon(
          if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // `weight(1f)` gives the name column whatever width is left, so the restart button and
        // pills on the right keep their natural size.
        Column(Modifier.weight(1f)) {
          // When the device name is empty or only whitespace, the header falls back to the bare
          // form of the agent key.
          Text(
            text = agent.device.ifBlank { agent.key.bareKey() },
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
          )
          // A blank agent version shows as a dash, giving "… · Turma –".
          Text(
            text = "${codingAgentLabel(agent)} · Turma ${agent.agentVersion.ifBlank { "–" }}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
          )
        }
        // Per-host restart; hidden while the host is offline or updating.
        if (agent.online && agent.updating == null) {
          // The lambda is remembered with `onRestart` and `agent` as keys, so `IconButton` gets
          // the same click instance until either of them changes.
          val onRestartKey = remember(onRestart, agent) { { onRestart(agent.key) } }
          IconButton(onClick = onRestartKey, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.RestartAlt, contentDescription = "Restart agent", tint = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
        // Claude auth that needs a login, or is about to expire.
        agent.claudeAuth?.let { auth ->
          when {
            // `needsLogin` is checked first, so when both flags are set only the login pill
            // appears.
            auth.needsLogin -> Pill(text = "🔑 login", color = TurmaColors.critical)
            auth.expiringSoon -> Pill(text = "🔑 expiring", color = TurmaColors.warning)
            else -> {}
          }
        }
        // Board error, shown only for an online host with Jira configured.
        agent.jira?.let { j ->
          if (agent.online && j.configured && !j.error.isNullOrBlank()) {
            // An error that is null, empty or only whitespace does not produce a pill.
            Pill(text = "📋 board", color = TurmaColors.critical)
          }
        }
        if (agent.autoPaused) {
          Pill(text = "⏸ auto paused", color = TurmaColors.warning)
        }
        // This pill depends only on `refused` being non-null, whatever the online state.
        if (agent.refused != null) {
          Pill(text = "⛔ hub refused", color = TurmaColors.critical)
        }
        // Exactly one status pill is shown, and `updating` takes priority over `online`, so a host
        // that is online and updating shows "updating".
        if (agent.updating != null) {
          // A non-blank version V gives "updating → V"; a null or blank version gives plain
          // "updating".
          val ver = agent.updating?.version?.takeIf(String::isNotBlank)?.let { " → $it" } ?: ""
          Pill(text = "updating$ver", color = TurmaColors.waiting)
        } else if (agent.online) {
          Pill(text = "online", color = TurmaColors.good)
        } else {
          // An offline host passes a null pill colour.
          Pill(text = "offline", color = null)
        }
      }
      // The host body is composed only while the card is expanded.
      AnimatedVisibility(visible = expanded) {
        // The header alone handles `onToggle`, `onRestart` and `color`, so the body does not
        // receive them.
        HostSectionExpanded(
          agent = agent,
          now = now,
          pending = pending,
          onComposeSpawn = onComposeSpawn,
          onResume = onResume,
          onPrune = onPrune,
          onDeleteRepo = onDeleteRepo,
          onClone = onClone,
          onOpenSession = onOpenSession,
          onSessionActions = onSessionActions,
          onCancelQueued = onCancelQueued,
        )
      }
    }
  }
}
