package work.turma.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import work.turma.app.model.QuestionOption
import work.turma.app.vm.ChatUiState
import work.turma.app.vm.ChatViewModel
import work.turma.app.vm.MicState

/**
 * State is read through uiState.value inside this function, so changes recompose this footer.
 */
@Composable
internal fun ChatScreenFooterContent(
    footerMax: Dp,
    footerScroll: ScrollState,
    onOpenSubagent: (String, String) -> Unit,
    sheetMax: Dp,
    vm: ChatViewModel,
    uiState: State<ChatUiState>,
    footerPx: MutableIntState,
    sheetFirst: Boolean,
    compact: Boolean,
    inputRowPx: MutableIntState,
) {
    // The height is capped at footerMax. With reverseScrolling, scroll offset 0 shows the
    // bottom, so the input row stays visible when the sheets overflow.
    Column(
        modifier = Modifier
            .heightIn(max = footerMax)
            .verticalScroll(footerScroll, reverseScrolling = true)
            .testTag("chatFooter"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any running agent other than the main one counts as a background agent.
        val bgAgents = uiState.value.liveAgents.any { it.type.isNotBlank() && it.type != "main" }
        val activity = uiState.value.liveStatus
        // Only one bar shows at a time. The turn status wins over the background-agents bar.
        if (activity != null) LiveStatusBar(activity, uiState.value.liveAgents, onOpenSubagent)
        else if (bgAgents) BackgroundAgentsBar(uiState.value.liveAgents, onOpenSubagent)
        if (uiState.value.question.isNotBlank()) {
            // Rich options win. When they are empty, the plain strings are wrapped as
            // QuestionOption so the sheet takes one list type.
            val rich = uiState.value.questionOptionsRich.ifEmpty { uiState.value.questionOptions.map { QuestionOption(it) } }
            QuestionSheet(
                sheetMax, uiState.value.question, uiState.value.questionHeader, uiState.value.questionIndex, uiState.value.questionTotal, rich,
                uiState.value.questionMulti, { i: Int -> vm.answerOption(i) }, { picks -> vm.answerMulti(picks) },
            )
        }
        // This is not exclusive with the question sheet, so both can show stacked.
        uiState.value.panePrompt?.let { prompt ->
            // The Job answerPanePrompt returns is dropped, so the sheet can neither cancel nor await it.
            PanePromptSheet(prompt, sheetMax, AnswerPanePromptRef(vm))
        }
        // Only the input footer is measured here. The status bar and sheets above it are left
        // out of footerPx, and inputRowPx holds just the row passed to ChatFooter.
        Box(Modifier.onSizeChanged { footerPx.intValue = it.height }, contentAlignment = Alignment.TopStart) {
            // A turn is running (or the pane is busy) and no question or pane prompt is open.
            val dimAbove =
                (uiState.value.liveText.isNotBlank() || uiState.value.session?.session?.paneBusy == true) &&
                    uiState.value.question.isBlank() && uiState.value.panePrompt == null
            ChatFooter(
                uiState.value.session, compact, !sheetFirst,
                Modifier.onSizeChanged { inputRowPx.intValue = it.height },
                uiState.value.draft, uiState.value.mic, dimAboveInput = dimAbove,
                attachments = uiState.value.attachments,
                canAttach = uiState.value.canAttach,
                onDraft = SetDraftRef(vm), onSend = SubmitDraftRef(vm), onStop = StopRef(vm),
                onAttach = AttachFilesRef(vm), onRemoveAttachment = RemoveAttachmentRef(vm),
                // The mic starts dictation, or stops the one under way.
                onMic = if (uiState.value.mic == MicState.LISTENING) StopDictationRef(vm) else StartDictationRef(vm),
                // setModel, setMode and setModelSource return their Job; it is dropped here, so the
                // footer can neither cancel nor await it.
                onModelSelect = SetModelRef(vm), onModeSelect = SetModeRef(vm), models = uiState.value.models,
                localModel = uiState.value.localModel, dsh = uiState.value.dsh,
                modelSource = uiState.value.modelSource, canSwitchModelSource = uiState.value.canSwitchModelSource(),
                onSourceSelect = SetModelSourceRef(vm),
            )
        }
    }
}
