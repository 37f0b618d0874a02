/*
 * Captures every argument of chatScreenContent as fields and passes them back on each call.
 * Because it implements Function2<Composer, Int, Unit>, an instance can be held and called later
 * with only a Composer and an Int. The changed, changed1, changed2 and defaultMask values are
 * passed through unchanged and are never read here.
 */
package work.turma.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import work.turma.app.model.DshInfo
import work.turma.app.model.LocalModelInfo
import work.turma.app.model.SessionInfo
import work.turma.app.vm.MicState

// Re-runs the chat screen content with the captured arguments.
class ChatScreenContent(
    private val session: SessionInfo,
    private val isLoading: Boolean,
    private val isReady: Boolean,
    private val modifier: Modifier,
    private val input: String,
    private val micState: MicState,
    private val micEnabled: Boolean,
    private val messages: List<UiMessage>,
    private val sheetVisible: Boolean,
    private val onInputChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onMicClick: () -> Unit,
    private val onAttach: () -> Unit,
    private val onStop: () -> Unit,
    private val onMessageClick: (UiMessage) -> Unit,
    private val onSessionSelect: (SessionInfo) -> Unit,
    private val localModel: LocalModelInfo,
    private val dshInfo: DshInfo,
    private val title: String,
    private val expanded: Boolean,
    private val onAction: () -> Unit,
    private val onCopy: () -> Unit,
    private val onRetry: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 come from the caller at each call, not at construction, so one instance can be run
     * many times.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The arguments go out in declaration order, followed by p1 and p2. Adding a parameter
        // means keeping this order in step with chatScreenContent.
        chatScreenContent(
            session,
            isLoading,
            isReady,
            modifier,
            input,
            micState,
            micEnabled,
            messages,
            sheetVisible,
            onInputChange,
            onSend,
            onMicClick,
            onAttach,
            onStop,
            onMessageClick,
            onSessionSelect,
            localModel,
            dshInfo,
            title,
            expanded,
            onAction,
            onCopy,
            onRetry,
            changed,
            changed1,
            changed2,
            defaultMask,
            p1,
            p2,
        )
    }
}
