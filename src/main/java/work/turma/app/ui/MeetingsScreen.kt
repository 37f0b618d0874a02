/*
 * Renders the meeting review screen pieces: a project picker for where new tickets go, one card
 * per item pulled from a meeting, and an inline editor for shaping that item before approval.
 * ProjectTarget reads the Projects case of the shared MetaState, and Editor reads its Types case.
 * ItemRow picks the card's action row from the item's review state and shows Editor whenever
 * ui.draft is set. Every user action goes out through ItemActions callbacks keyed by the item.
 * While ui.busy is true, ItemRow's buttons and Editor's approve buttons are disabled.
 */
package work.turma.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import work.turma.app.core.ReviewTone
import work.turma.app.core.meetingClock
import work.turma.app.core.meetingKindLabel
import work.turma.app.core.meetingMaybeCreated
import work.turma.app.core.meetingMomentUrl
import work.turma.app.core.meetingReviewLines
import work.turma.app.core.meetingReviewable
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.MeetingDraft
import work.turma.app.vm.MetaState

/**
 * "Where new tickets go": shows the target project and lets the user pick another.
 */
@Composable
fun ProjectTarget(
    state: MetaState?,
    current: String,
    onPick: (String) -> Unit,
    onRetry: () -> Unit,
    showHint: Boolean = true,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With showHint false, only the status text or the picker is shown, with no lead-in.
        if (showHint) {
            Text(
                "New tickets go to",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A null state and Loading look the same here. Types draws nothing in this row because
        // Editor uses that case for its issue type picker.
        when (state) {
            null, MetaState.Loading -> {
                Text("… loading projects", style = MaterialTheme.typography.bodyMedium)
            }
            is MetaState.Error -> {
                // Inside the Row, weight(1f) lets the message take the spare width, which keeps
                // Retry at the end of the line.
                Text(
                    state.message,
                    color = TurmaColors.critical,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                GhostButton("Retry", onRetry)
            }
            is MetaState.Projects -> {
                // Finds the project whose key equals current and shows "name (key)", or just the
                // key when the name is empty. For example, name "Payments" with key "PAY" gives
                // "Payments (PAY)". If no project matches, for example when current is empty, the
                // label is "Pick a project".
                val label = state.projects
                    .firstOrNull { it.key == current }
                    ?.let { if (it.name.isNotEmpty()) "${it.name} (${it.key})" else it.key }
                    ?: "Pick a project"
                Picker(
                    label = label,
                    options = state.projects.map {
                        // Each option pairs the key, which is what onPick receives, with the same
                        // display text used for the label.
                        it.key to (if (it.name.isNotEmpty()) "${it.name} (${it.key})" else it.key)
                    },
                    onPick = onPick,
                )
            }
            is MetaState.Types -> Unit
        }
    }
}

/**
 * Draws one meeting item as a card: a kind chip, the title, the description, facts, quotes and
 * review lines, then a set of actions that depends on the review state, and finally any error.
 */
@Composable
fun ItemRow(
    m: Meeting,
    it: MeetingItem,
    ui: ItemUi,
    state: MetaState?,
    act: ItemActions,
) {
    // The handler is read during composition, and it is used later inside the quote click lambdas.
    val uri = LocalUriHandler.current

    val isDecision = it.kind == "decision"
    // A null review counts as not rejected. Rejected items are drawn in the muted variant color.
    val rejected = it.review?.state == "rejected"
    val fg = if (rejected) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A bug is tinted critical, a decision good, and any other kind primary. The
            // background uses the same color at low alpha behind full-strength text.
            val (chipBg, chipFg) = when (it.kind) {
                "bug" -> TurmaColors.critical.copy(alpha = 0.14f) to TurmaColors.critical
                "decision" -> TurmaColors.good.copy(alpha = 0.14f) to TurmaColors.good
                else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) to
                    MaterialTheme.colorScheme.primary
            }
            // RoundedCornerShape(50) is a percentage, so the kind label is drawn as a pill.
            Text(
                meetingKindLabel(it.kind).uppercase(),
                modifier = Modifier
                    .background(chipBg, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 1.dp),
                color = chipFg,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                it.title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                color = fg,
            )
        }

        if (it.description.isNotEmpty()) {
            Text(it.description, color = fg, style = MaterialTheme.typography.bodyMedium)
        }

        // Each fact is added only when its field is non-empty. Duplicate keys are joined with
        // commas, so ["ABC-1", "ABC-2"] reads "May duplicate ABC-1, ABC-2".
        val facts = buildList {
            if (it.suggestedAssignee.isNotEmpty()) add("Owner: ${it.suggestedAssignee}")
            if (it.due.isNotEmpty()) add("Due: ${it.due}")
            if (it.repoGuess.isNotEmpty()) add("Repo: ${it.repoGuess}")
            if (it.duplicateKeys.isNotEmpty()) {
                add("May duplicate ${it.duplicateKeys.joinToString(", ")}")
            }
        }
        // With no facts, the whole row is left out rather than drawn empty.
        if (facts.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                facts.forEach { f ->
                    Text(
                        f,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The evidence travels with the card: who said it, and a jump to the
        // moment in the recorded session.
        it.quotes.filter { it.text.isNotEmpty() }.forEach { q ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(start = 2.dp),
            ) {
                // An empty speaker drops the "name: " prefix, leaving only the quoted text.
                val who = if (q.speaker.isNotEmpty()) "${q.speaker}: " else ""
                Text(
                    "$who“${q.text}”",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // A negative atMs means the quote has no timestamp, so no clock or link is drawn.
                if (q.atMs >= 0) {
                    val url = meetingMomentUrl(m.tenirUrl, q.atMs)
                    // When no moment URL can be built, the clock is shown as plain text.
                    // runCatching keeps a failed openUri from propagating out of the click
                    // handler.
                    if (url.isNotEmpty()) {
                        GhostButton("▸ ${meetingClock(q.atMs)}", onClick = { runCatching { uri.openUri(url) } })
                    } else {
                        Text(
                            " ${meetingClock(q.atMs)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Review state.
        val lines = meetingReviewLines(it)
        if (lines.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                lines.forEach { line ->
                    val color = when (line.tone) {
                        ReviewTone.GOOD -> TurmaColors.good
                        ReviewTone.BAD -> TurmaColors.critical
                        ReviewTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Text(
                        line.text,
                        color = color,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        when {
            // The order of these checks matters. Rejected comes first, so a rejected item only
            // ever offers Reopen, even if meetingReviewable would also accept it. An item that
            // matches none of the cases gets no action row.
            rejected -> GhostButton(
                if (ui.busy) "Working…" else "Reopen",
                enabled = !ui.busy,
                onClick = { act.onReopen(it) },
            )

            meetingReviewable(it) -> {
                // A non-null draft means the item is being edited, so Editor replaces the button
                // row. Its edits reach act.onDraft as functions that transform the draft.
                val draft = ui.draft
                if (draft != null) {
                    Editor(
                        item = it,
                        draft = draft,
                        busy = ui.busy,
                        state = state,
                        onUpdate = { fn -> act.onDraft(it, fn) },
                        onApprove = { withSession -> act.onApprove(it, withSession) },
                        onCancel = { act.onCancel(it) },
                    )
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // While busy, the label switches to "Working…" whatever the kind.
                        // Otherwise decisions read "Log decision".
                        PrimaryButton(
                            when {
                                ui.busy -> "Working…"
                                isDecision -> "Log decision"
                                else -> "Approve"
                            },
                            enabled = !ui.busy,
                            onClick = { act.onApprove(it, false) },
                        )
                        // Decisions cannot start a session, so only non-decisions get the "Approve
                        // + start session" button, which calls onApprove with true.
                        if (!isDecision) {
                            GhostButton(
                                "Approve + start session",
                                enabled = !ui.busy,
                                onClick = { act.onApprove(it, true) },
                            )
                        }
                        GhostButton("Edit", enabled = !ui.busy, onClick = { act.onEdit(it) })
                        GhostButton("Reject", enabled = !ui.busy, onClick = { act.onReject(it) })
                    }
                }
            }

            // Among possibly-created items, only those whose review state is "failed" get a Reject
            // button. The rest show no actions.
            meetingMaybeCreated(it) -> {
                if (it.review?.state == "failed") {
                    GhostButton(
                        if (ui.busy) "Working…" else "Reject",
                        enabled = !ui.busy,
                        onClick = { act.onReject(it) },
                    )
                }
            }
        }

        // The per-item error comes after the actions, so it sits below the buttons that caused it.
        ui.error?.let {
            Text(it, color = TurmaColors.critical, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Inline editor: shape the ticket, confirm it, and optionally start a session. */
@Composable
private fun Editor(
    item: MeetingItem,
    draft: MeetingDraft,
    busy: Boolean,
    state: MetaState?,
    onUpdate: ((MeetingDraft) -> MeetingDraft) -> Unit,
    onApprove: (Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // Decisions get a length-capped Detail field and no type picker, and they approve through "Log
    // decision".
    val isDecision = item.kind == "decision"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each change is cut to its first 200 characters, so pasting a longer title silently
        // truncates it.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { onUpdate { d -> d.copy(title = it.take(200)) } },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Decision detail is capped at 290 characters, while descriptions of other kinds are not
        // limited here.
        OutlinedTextField(
            value = draft.description,
            onValueChange = { onUpdate { d -> d.copy(description = if (isDecision) it.take(290) else it) } },
            label = { Text(if (isDecision) "Detail" else "Description") },
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )

        if (!isDecision) {
            // Issue type picker; decisions have none.
            when (state) {
                is MetaState.Types -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Type",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The selection is the type whose id equals draft.issueType. If none matches,
                    // for example when issueType is empty, the label reads "Default for a"
                    // followed by the kind label.
                    val selected = state.types.firstOrNull { it.id == draft.issueType }
                    val label = selected?.let { if (it.name.isEmpty()) it.id else it.name }
                        ?: "Default for a ${meetingKindLabel(item.kind)}"
                    Picker(
                        label = label,
                        options = state.types.map { it.id to it.name.ifEmpty { it.id } },
                        onPick = { onUpdate { d -> d.copy(issueType = it) } },
                    )
                }
                is MetaState.Error -> Text(
                    state.message,
                    color = TurmaColors.critical,
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> Text(
                    if (state == null) "Pick a project above first." else "Loading issue types…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // These buttons call onApprove directly, with false for a plain approve and true to
            // also start a session.
            PrimaryButton(
                if (isDecision) "Log decision" else "Approve",
                enabled = !busy,
                onClick = { onApprove(false) },
            )
            if (!isDecision) {
                GhostButton(
                    "Approve + start session",
                    enabled = !busy,
                    onClick = { onApprove(true) },
                )
            }
            // Cancel is never disabled, so the user can leave the editor even while an action is
            // busy.
            GhostButton("Cancel", onClick = onCancel)
        }
    }
}
