package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import work.turma.app.core.RepoDelete
import work.turma.app.core.liveState
import work.turma.app.model.ModelUsage
import work.turma.app.model.RepoDeleteInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.FleetViewModel

// One repo group: a title row with its actions, an optional delete note,
// then the repo's sessions nested below.
@Composable
private fun RepoSection(
    info: RepoInfo,
    list: List<SessionInfo>,
    now: Long,
    since: Long,
    owner: String,
    pendingByKey: Map<String, FleetViewModel.SessPending>,
    onRepoClick: () -> Unit,
    onResume: () -> Unit,
    onPrune: () -> Unit,
    pruneAllowed: Boolean,
    deletable: Boolean,
    deleteInfo: RepoDeleteInfo?,
    onDelete: () -> Unit,
    onSessionClick: (SessionInfo) -> Unit,
    onSessionAction: (SessionInfo) -> Unit,
    onSessionDismiss: (SessionInfo) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title plus the available actions; start is hidden while the root repo
        // has a running session.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The root repo shows a fixed label instead of its name.
            Text(
                if (info.root) "⌂ Repos root" else info.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            // Only the root repo hides the start button for a running session; other repos keep it
            // whatever their sessions are doing.
            val liveRunning = info.root && list.any { it.status == "running" }
            if (!liveRunning) {
                IconButton(onClick = onRepoClick, Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Add, "Start a session in this repo", Modifier.size(18.dp))
                }
            }
            if (info.resumable.isNotEmpty()) {
                GhostButton("Resume", onResume)
            }
            if (RepoDelete.canPrune(pruneAllowed, info)) {
                GhostButton("Prune", onPrune)
            }
            if (deletable) {
                // The pending map is keyed by owner and repo name, so a delete request this client
                // has already sent counts toward busy.
                val delBusy = RepoDelete.busy(deleteInfo, pendingByKey[FleetViewModel.repoDeleteKey(owner, info.name)] != null)
                // While busy the button is disabled with a no-op handler, so a second delete
                // cannot be sent.
                if (delBusy) GhostButton("Deleting…", {}, enabled = false) else GhostButton("Delete", onDelete)
            }
        }
        // No note means no text row; the critical color is used only when the status is exactly
        // "error".
        RepoDelete.note(deleteInfo)?.let { note ->
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = if (deleteInfo?.status == "error") TurmaColors.critical else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 2.dp)
            )
        }
        // The repo's sessions, nested below the title row.
        Column(modifier = Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (s in list) {
                // Each card gets its own pending entry, keyed by owner and session id.
                SessionCard(
                    s, liveState(s, since, now), now,
                    FleetViewModel.sessPending(pendingByKey, owner, s.id),
                    { onSessionClick(s) }, { onSessionAction(s) }, { onSessionDismiss(s) }
                )
            }
        }
    }
}

// Short model names for the repo summary: at most two, without the "claude-"
// prefix and the date suffix.
private fun shortModels(models: List<ModelUsage>): String =
    if (models.isEmpty()) "–"
    else models.take(2).joinToString(", ") {
        // Drops a trailing dash plus eight digits, so "claude-sonnet-4-20250514" becomes
        // "sonnet-4"; any models after the first two are left out.
        it.model.removePrefix("claude-").replace(Regex("-\\d{8}$"), "")
    }
