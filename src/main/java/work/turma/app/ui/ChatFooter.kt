package work.turma.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.MicOff
import com.composables.icons.lucide.Paperclip
import com.composables.icons.lucide.SendHorizontal
import com.composables.icons.lucide.SlidersHorizontal
import com.composables.icons.lucide.Square
import work.turma.app.core.AttachStatus
import work.turma.app.core.Attachment
import work.turma.app.core.Runtime
import work.turma.app.core.Verbosity
import work.turma.app.model.AgentRow
import work.turma.app.model.DshInfo
import work.turma.app.model.LocalModelInfo
import work.turma.app.model.PanePrompt
import work.turma.app.model.QuestionOption
import work.turma.app.model.SessionInfo
import work.turma.app.model.TurnStatus
import work.turma.app.vm.MicState

/**
 * The chat's input: attachments, the model / permission mode / model source row ([showModelRow])
 * and the draft with attach, mic and send. While a turn runs ([dimAboveInput]) an empty draft
 * offers Stop instead of Send.
 */
@Composable
fun ChatFooter(
    session: SessionInfo?,
    compact: Boolean,
    showModelRow: Boolean,
    modifier: Modifier,
    draft: String,
    mic: MicState,
    dimAboveInput: Boolean,
    attachments: List<Attachment>,
    canAttach: Boolean,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onAttach: (List<Uri>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onMic: () -> Unit,
    onModelSelect: (String) -> Unit,
    onModeSelect: (String) -> Unit,
    models: List<String>,
    localModel: LocalModelInfo?,
    dsh: DshInfo?,
    modelSource: String,
    canSwitchModelSource: Boolean,
    onSourceSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onAttach(uris)
    }
    // Dictation needs the microphone: asked for on the first tap, and the tap goes on once granted.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) onMic() }
    Column(modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        for (a in attachments) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val note = when (a.status) {
                    AttachStatus.UPLOADING -> " · uploading…"
                    AttachStatus.READY -> ""
                    AttachStatus.ERROR -> " · " + a.error.ifBlank { "upload failed" }
                }
                Text("📎 ${a.name}$note", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (a.status == AttachStatus.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                TextButton({ onRemoveAttachment(a.key) }) { Text("Remove") }
            }
        }
        if (showModelRow && session != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val offered = when {
                    Runtime.isDsh(session.agentType) -> dsh?.models.orEmpty().map { it.id }
                    modelSource == "local" -> localModel?.models.orEmpty().map { it.id }
                    else -> models
                }
                FooterMenu(session.model.ifBlank { "default model" }, offered.map { it to it }, session.model, onModelSelect)
                val mode = session.permissionMode.ifBlank { "default" }
                FooterMenu(PERMISSION_MODES.firstOrNull { it.first == mode }?.second ?: mode, PERMISSION_MODES, mode, onModeSelect)
                if (localModel?.available == true && !Runtime.isDsh(session.agentType)) {
                    val sources = listOf("" to "Subscription", "local" to "Local model")
                    FooterMenu(if (modelSource == "local") "Local model" else "Subscription",
                        sources.takeIf { canSwitchModelSource }.orEmpty(), modelSource, onSourceSelect)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (canAttach) IconButton({ pick.launch("*/*") }) { Icon(Lucide.Paperclip, contentDescription = "Attach files") }
            OutlinedTextField(draft, onDraft, Modifier.weight(1f).testTag("chatInput"),
                placeholder = { Text("Message") }, maxLines = if (compact) 3 else 6)
            IconButton(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (mic == MicState.IDLE && !granted) askMic.launch(Manifest.permission.RECORD_AUDIO) else onMic()
                },
                enabled = mic != MicState.UNAVAILABLE,
            ) {
                when (mic) {
                    MicState.UNAVAILABLE -> Icon(Lucide.MicOff, contentDescription = "Dictation unavailable")
                    MicState.LISTENING -> Icon(Lucide.Mic, contentDescription = "Stop dictation", tint = MaterialTheme.colorScheme.error)
                    MicState.IDLE -> Icon(Lucide.Mic, contentDescription = "Dictate")
                }
            }
            if (dimAboveInput && draft.isBlank() && attachments.isEmpty()) {
                IconButton(onStop) { Icon(Lucide.Square, contentDescription = "Stop") }
            } else {
                val ready = (draft.isNotBlank() || attachments.any { it.status == AttachStatus.READY }) &&
                    attachments.none { it.status == AttachStatus.UPLOADING }
                IconButton(onSend, enabled = ready) { Icon(Lucide.SendHorizontal, contentDescription = "Send") }
            }
        }
    }
}

/** A footer chip showing [label] that opens [choices] (value to label), [current] ticked. */
@Composable
private fun FooterMenu(label: String, choices: List<Pair<String, String>>, current: String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }, enabled = choices.isNotEmpty()) {
            Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(open, { open = false }) {
            for ((value, text) in choices) {
                DropdownMenuItem(
                    text = { Text((if (value == current) "✓ " else "") + text) },
                    onClick = { open = false; if (value != current) onPick(value) },
                )
            }
        }
    }
}

/** The turn under way: its verb, time and tokens, the hint, and the agents working in it. */
@Composable
fun LiveStatusBar(status: TurnStatus, agents: List<AgentRow>, onOpenSubagent: (String, String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("chatStatus")) {
        val line = listOf("✻ ${status.verb.ifBlank { "Working" }}…", status.elapsed,
            status.up.takeIf { it.isNotBlank() }?.let { "↑ $it" }.orEmpty(),
            status.down.takeIf { it.isNotBlank() }?.let { "↓ $it" }.orEmpty())
        Text(line.filter { it.isNotBlank() }.joinToString(" · "), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium)
        if (status.hint.isNotBlank()) {
            Text(status.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        SubagentChips(agents, onOpenSubagent)
    }
}

/** Sub-agents still running after the turn ended. */
@Composable
fun BackgroundAgentsBar(agents: List<AgentRow>, onOpenSubagent: (String, String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        SectionLabel("Background agents")
        SubagentChips(agents, onOpenSubagent)
    }
}

/** The agents other than the main one, each opening itself by its type and label. */
@Composable
private fun SubagentChips(agents: List<AgentRow>, onOpenSubagent: (String, String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (a in agents.filter { it.type.isNotBlank() && it.type != "main" }) {
            Box(Modifier.clickable { onOpenSubagent(a.type, a.label) }) {
                Pill((if (a.sel) "● " else "") + a.label.ifBlank { a.type })
            }
        }
    }
}

/** The agent's question: its header and place among the questions, and its options, one to tap
 *  or ([multi]) several to tick and send together. */
@Composable
fun QuestionSheet(
    sheetMax: Dp,
    question: String,
    header: String,
    index: Int,
    total: Int,
    options: List<QuestionOption>,
    multi: Boolean,
    onOption: (Int) -> Unit,
    onMulti: (List<Int>) -> Unit,
) {
    var picks by remember(question) { mutableStateOf(setOf<Int>()) }
    SheetCard(sheetMax, "questionSheet") {
        val head = listOf(header, if (total > 1) "${index + 1} of $total" else "").filter { it.isNotBlank() }
        if (head.isNotEmpty()) SectionLabel(head.joinToString(" · "))
        Text(question, style = MaterialTheme.typography.titleSmall)
        options.forEachIndexed { i, o ->
            Row(
                Modifier.fillMaxWidth().clickable { if (multi) picks = if (i in picks) picks - i else picks + i else onOption(i) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (multi) Checkbox(i in picks, null)
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text(o.label, style = MaterialTheme.typography.bodyMedium)
                    if (o.description.isNotBlank()) {
                        Text(o.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (multi) PrimaryButton("Answer", { onMulti(picks.toList()) }, enabled = picks.isNotEmpty())
    }
}

/** A dialog of the session's pane: its prompt, detail and numbered options. */
@Composable
fun PanePromptSheet(prompt: PanePrompt, sheetMax: Dp, onAnswer: (Int) -> Unit) {
    SheetCard(sheetMax, "panePromptSheet") {
        Text(prompt.prompt, style = MaterialTheme.typography.titleSmall)
        if (prompt.detail.isNotBlank()) {
            Text(prompt.detail, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), maxLines = 12)
        }
        for (o in prompt.options) {
            GhostButton("${o.number}. ${o.label}", { onAnswer(o.number) }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun SheetCard(sheetMax: Dp, tag: String, content: @Composable () -> Unit) {
    TurmaCard(Modifier.fillMaxWidth().padding(8.dp).heightIn(max = sheetMax).testTag(tag)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
        }
    }
}

/** The per-chat settings: how thoughts show. */
@Composable
fun ChatSettingsMenu(current: Verbosity, onSelect: (Verbosity) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }) { Icon(Lucide.SlidersHorizontal, contentDescription = "Chat settings") }
        DropdownMenu(open, { open = false }) {
            for ((v, text) in listOf(Verbosity.OFF to "Hide thoughts", Verbosity.FOLD to "Fold thoughts", Verbosity.SHOW to "Show thoughts")) {
                DropdownMenuItem(
                    text = { Text((if (v == current) "✓ " else "") + text) },
                    onClick = { open = false; onSelect(v) },
                )
            }
        }
    }
}
