/*
 * Renders the detail card of a tapped calendar event and the dialog that edits an event draft,
 * both driven by CalendarViewModel state flows. The sheet collects fleet, link and busy state,
 * lists the event's facts, and hands askScope and confirmDelete to the detail buttons; the two
 * dialogs at its end react when those states are set. Editing opens the view model's editor with a
 * draft built for the chosen scope. The editor then collects that editor state, sends each change
 * back as a full draft copy through editDraft, and saves or closes through the view model.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import work.turma.app.core.TurmaEventDraft
import work.turma.app.core.calAnchorDay
import work.turma.app.core.calAttendeeResponse
import work.turma.app.core.calCapturesOf
import work.turma.app.core.calDraftFor
import work.turma.app.core.calEditorSummary
import work.turma.app.core.calInvitesNote
import work.turma.app.core.calInvitesText
import work.turma.app.core.calLinkCandidates
import work.turma.app.core.calMeetingOf
import work.turma.app.core.calMoveStart
import work.turma.app.core.calMyResponse
import work.turma.app.core.calOrgsOf
import work.turma.app.core.calOutlookStates
import work.turma.app.core.calRepeatDay
import work.turma.app.core.calRepeatPick
import work.turma.app.core.calRepeatPresets
import work.turma.app.core.calRepeatSummary
import work.turma.app.core.calRuleOf
import work.turma.app.core.calSafeHttps
import work.turma.app.core.calSetEnd
import work.turma.app.core.calTime
import work.turma.app.core.calTitle
import work.turma.app.core.calWhenText
import work.turma.app.model.CalendarEvent
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.CalendarViewModel
import work.turma.app.vm.EventResult

/** What an edit or delete of one occurrence of a repeating event applies to, with its label. */
private val CAL_SCOPES = listOf("occurrence" to "This event", "following" to "This and following events", "all" to "All events")

/**
 * The sheet of a tapped event: when, repeats, where, orgs, answers, invitations, Outlook copies,
 * attendees, the join link and the details; Edit / Delete for an event of Turma (asking first which
 * occurrences a repeating one means), and for each capture it references the link controls.
 */
@Composable
internal fun CalendarEventSheet(
    ev: CalendarEvent, cvm: CalendarViewModel, events: List<CalendarEvent>, names: Map<String, String>, now: Long,
    onClose: () -> Unit, modifier: Modifier = Modifier,
) {
    val zone = cvm.zone
    val locale = LocalConfiguration.current.locales[0]
    val fleet by cvm.fleet.collectAsState()
    val linkBusy by cvm.linkBusy.collectAsState()
    val linkErr by cvm.linkErr.collectAsState()
    // Keyed on ev.key, so a pending scope question is dropped when the sheet shows another event;
    // the value "edit" means edit, and any other value means delete.
    val askScope = remember(ev.key) { mutableStateOf<String?>(null) }
    val confirmDelete = remember(ev.key) { mutableStateOf(false) }
    // Not keyed on the event, so choices outlive a switch of event; it maps a capture key (site,
    // NUL, meetingId) to the key of the picked candidate event.
    val picks = remember { mutableStateMapOf<String, String>() }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Builds a draft of the event for scope s, one of the CAL_SCOPES keys, and opens the editor
    // with it.
    val onEdit = { e: CalendarEvent, s: String -> cvm.openEditor(e.calDraftFor(zone, s)) }
    // The sheet closes unless the delete failed, so a failed delete keeps the event and its
    // controls on screen.
    val onDeleted = { r: EventResult -> if (r !is EventResult.Failed) onClose() }
    // The card is capped at 420dp, and the inner column scrolls when the content is taller.
    TurmaCard(modifier.fillMaxWidth().padding(8.dp).heightIn(max = 420.dp).testTag("cal-detail")) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(calTitle(ev), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                GhostButton("Close", onClose)
            }
            val small = MaterialTheme.typography.bodySmall
            Text(calWhenText(ev, zone, locale), style = small)
            val rule = calRuleOf(ev.recurrence)
            // A rule that calRuleOf can read is summarised from the anchor day; a recurring event
            // with no readable rule shows only "Repeats".
            if (rule != null) Text(calRepeatSummary(rule, ev.calAnchorDay(zone)), style = small) else if (ev.recurring) Text("Repeats", style = small)
            // Org keys missing from names show as the bare key. Each attendee becomes one line,
            // with empty parts dropped before joining: an attendee with no name, email a@b and an
            // empty response gives just "a@b".
            val lines = listOf(ev.location, ev.calOrgsOf().joinToString(", ") { names[it] ?: it }, calMyResponse(ev.myResponse),
                ev.calInvitesText { names[it] ?: it }) + ev.calOutlookStates().orEmpty().map { "${names[it.org] ?: it.org}: ${it.text}" } +
                ev.attendees.map { a -> listOf(a.name.ifEmpty { a.email }, calAttendeeResponse(a.response)).filter { it.isNotEmpty() }.joinToString(" · ") }
            // Empty entries, such as a missing location, are skipped so no blank rows appear.
            for (l in lines) if (l.isNotEmpty()) Text(l, style = small)
            // The Join button appears only when calSafeHttps returns a non-empty link.
            val join = calSafeHttps(ev.joinUrl)
            if (join.isNotEmpty()) GhostButton("Join", { uri.openUri(join) })
            if (ev.body.isNotEmpty()) Text(ev.body, style = small)
            if (ev.canEdit) FlowRow { CalendarDetailButtons(ev, onEdit, askScope, cvm.eventBusy.collectAsState(), confirmDelete) }
            for (c in calCapturesOf(ev)) {
                // The NUL separator keeps pairs distinct that plain concatenation would merge:
                // site "ab" with id "c" versus site "a" with id "bc".
                val k = c.site + "\u0000" + c.meetingId
                // Candidates exist only for tenir events. An event with no start searches around
                // now. A host key resolves to its fleet agent's org, or else to the text before
                // its first ':'.
                val cands = if (!ev.tenir) emptyList() else calLinkCandidates(c.site, ev.startMs ?: now, ev.key, events, zone) { h ->
                    fleet.agents.firstOrNull { it.key == h }?.org ?: h.substringBefore(':')
                }
                // The pick is null when the stored key is no longer among the candidates, so a
                // stale choice is not shown as selected.
                val pick = cands.firstOrNull { it.key == picks[k] }
                SectionLabel(if (ev.tenir) "Capture, not on the calendar" else "Capture: ${c.title.ifEmpty { c.meetingId }}", Modifier.padding(top = 8.dp))
                FlowRow {
                    // A candidate with no start shows the time of epoch 0.
                    for (e in cands) FilterChip(e == pick, { picks[k] = e.key }, label = { Text("${calTitle(e)} · ${calTime(e.startMs ?: 0L, zone, locale)}") })
                }
                // Gets the busy flag for this capture key, the current pick, the negated tenir
                // flag and the meeting proposal matched to the capture.
                FlowRow { RelinkControlsActions(cands, k in linkBusy, pick, cvm, c, scope, k, !ev.tenir, calMeetingOf(fleet.meetingProposals, c), picks) }
                // Errors are stored per capture key, so each one shows under its own capture.
                linkErr[k]?.let { Text(it, color = TurmaColors.criticalText, style = small) }
            }
        }
    }
    // This dialog has no confirm button, because each scope row acts directly.
    askScope.value?.let { action ->
        AlertDialog(
            onDismissRequest = { askScope.value = null },
            title = { Text(if (action == "edit") "Edit the repeating event" else "Delete the repeating event") },
            text = {
                Column {
                    for ((s, label) in CAL_SCOPES) TextButton({
                        // Cleared first so the dialog closes before the edit or delete starts.
                        askScope.value = null
                        if (action == "edit") onEdit(ev, s) else cvm.deleteEvent(ev.id, s, onDeleted)
                    }) { Text(label) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ askScope.value = null }) { Text("Cancel") } },
        )
    }
    // A plain delete passes no scope and leaves it to deleteEvent's default.
    if (confirmDelete.value) ConfirmDialog("Delete the event?", calTitle(ev), "Delete",
        { confirmDelete.value = false; cvm.deleteEvent(ev.id, done = onDeleted) }, { confirmDelete.value = false })
}

/** The open event editor, if any: every field of the draft, its problem if the last save failed,
 *  and Save / Cancel. */
@Composable
internal fun CalendarEventEditor(cvm: CalendarViewModel, names: Map<String, String>) {
    // Returns early when no editor is open, so the dialog is not composed at all.
    val e = cvm.editor.collectAsState().value ?: return
    val busy by cvm.eventBusy.collectAsState()
    val d = e.draft
    val edit = { n: TurmaEventDraft -> cvm.editDraft(n) }
    AlertDialog(
        onDismissRequest = { cvm.closeEditor() },
        title = { Text(if (!d.editing) "New event" else if (d.oneOccurrence) "Edit this occurrence" else "Edit the event") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Holds the problem from the last failed save.
                if (e.error.isNotEmpty()) Text(e.error, color = TurmaColors.criticalText)
                EditorField("Title", d.subject) { edit(d.copy(subject = it)) }
                // Moves the start date through calMoveStart and keeps the start time.
                // LocalDate.parse throws on partial text, and ParsedField swallows that.
                ParsedField("Date", d.startDate.toString()) { edit(calMoveStart(d, LocalDate.parse(it), d.startTime)) }
                EditorSwitch("All day", d.allDay) { edit(d.copy(allDay = it)) }
                // All-day events have no time fields.
                if (!d.allDay) {
                    ParsedField("Starts", d.startTime.toString()) { edit(calMoveStart(d, d.startDate, LocalTime.parse(it))) }
                    // Only the end time changes; the end date stays as it is.
                    ParsedField("Ends", d.endTime.toString()) { edit(calSetEnd(d, d.endDate, LocalTime.parse(it))) }
                }
                // Repeat options are hidden while editing a single occurrence.
                if (!d.oneOccurrence) {
                    var open by remember { mutableStateOf(false) }
                    Box {
                        GhostButton(d.calEditorSummary(), { open = true })
                        DropdownMenu(open, { open = false }) {
                            // The "custom" preset is left out; each other preset replaces the
                            // repeat through calRepeatPick.
                            for ((key, label) in calRepeatPresets(d.calRepeatDay(), d.repeat)) if (key != "custom") {
                                DropdownMenuItem({ Text(label) }, { open = false; edit(d.copy(repeat = calRepeatPick(d.repeat, key))) })
                            }
                        }
                    }
                }
                EditorField("Required attendees", d.required) { edit(d.copy(required = it)) }
                EditorField("Optional attendees", d.optional) { edit(d.copy(optional = it)) }
                EditorField("Location", d.location) { edit(d.copy(location = it)) }
                EditorSwitch("Online meeting", d.online) { edit(d.copy(online = it)) }
                if (d.online) EditorField("Join link", d.joinUrl) { edit(d.copy(joinUrl = it)) }
                FlowRow {
                    // Tapping a chip removes the org if it is selected and adds it otherwise.
                    for ((org, name) in names) FilterChip(org in d.orgs, { edit(d.copy(orgs = if (org in d.orgs) d.orgs - org else d.orgs + org)) }, label = { Text(name) })
                }
                EditorSwitch("Send invitations", d.invites) { edit(d.copy(invites = it)) }
                // The invitation note shows only while invitations are on.
                if (d.invites) Text(d.calInvitesNote(), style = MaterialTheme.typography.bodySmall)
                EditorField("Details", d.body, singleLine = false) { edit(d.copy(body = it)) }
            }
        },
        confirmButton = { TextButton({ cvm.saveEditor() }, enabled = !busy) { Text("Save") } },
        dismissButton = { TextButton({ cvm.closeEditor() }) { Text("Cancel") } },
    )
}

/**
 * A plain text field for the draft, single-line unless singleLine is false.
 */
@Composable
private fun EditorField(label: String, value: String, singleLine: Boolean = true, onValue: (String) -> Unit) =
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine)

/** A field whose text becomes a value only once it reads as one; until then the typing stays as typed. */
@Composable
private fun ParsedField(label: String, shown: String, onParsed: (String) -> Unit) {
    // remember(shown) resets the typing whenever the draft's value changes. For example, "9:3"
    // fails to parse and stays as typed, while "09:30" parses, updates the draft, and the field is
    // reset to the shown "09:30".
    var text by remember(shown) { mutableStateOf(shown) }
    // runCatching drops any parse exception, so text that does not yet read as a value only
    // changes the field. The input is trimmed before parsing.
    OutlinedTextField(text, { text = it; runCatching { onParsed(it.trim()) } }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

@Composable
private fun EditorSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The Switch gets no callback, so clicks are handled only by the row and not twice.
        Switch(on, null)
    }
