/*
 * Renders the chat screen's top area from the current ChatUiState, read through state.value during
 * composition. Session, host label, connection flags and verbosity come in through state. User
 * actions go out through onBack, onTrajectory, onTerminal and calls on vm. Two mutable int states
 * are shared with the caller: topBarPx gets the measured height of whichever variant is shown, and
 * metaLines is passed on to ChatMetaContent. Click lambdas are remembered with their captured
 * values as keys, so they are rebuilt only when those values change.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import work.turma.app.core.Runtime
import work.turma.app.core.Verbosity
import work.turma.app.core.bareKey
import work.turma.app.core.liveMarker
import work.turma.app.core.sessionHeaderMeta
import work.turma.app.core.sessionName
import work.turma.app.vm.ChatUiState
import work.turma.app.vm.ChatViewModel

/** The chat's top bar: session title with an optional meta line, a back button, and the
 *  verbosity picker, trajectory/terminal button and stop button. When hidden, only an
 *  inset-padded spacer is laid out. Both variants report their measured height to [topBarPx]. */
@Suppress("LongParameterList")
@Composable
internal fun ChatTopBar(
    showBar: Boolean,
    barHeight: Dp,
    topBarPx: MutableIntState,
    titleStyle: TextStyle,
    state: State<ChatUiState>,
    showMeta: Boolean,
    host: String,
    metaStyle: TextStyle,
    sheetFirst: Boolean,
    metaLines: MutableIntState,
    showBack: Boolean,
    onBack: () -> Unit,
    vm: ChatViewModel,
    onTrajectory: (String) -> Unit,
    onTerminal: () -> Unit,
) {
    // onSizeChanged comes before windowInsetsPadding in the chain, so the reported height includes
    // the inset padding. The Box has no content, so topBarPx ends up equal to the top inset
    // height.
    if (!showBar) {
        // Hidden bar: a full-width spacer padded by the top app bar's top insets.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { topBarPx.intValue = it.height }
                .testTag("chatTopBar")
                .windowInsetsPadding(TopAppBarDefaults.windowInsets.only(WindowInsetsSides.Top)),
        )
    } else {
        // Both variants use the same "chatTopBar" tag and write the same topBarPx, so callers and
        // tests can find the bar whether or not it is hidden.
        TopAppBar(
            title = {
                val session = state.value.session
                val title = session?.let { sessionName(it) } ?: "Session"
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // When there is no session yet, the title falls back to the fixed text
                    // "Session".
                    Text(
                        title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = titleStyle,
                        modifier = Modifier.testTag("chatTitle"),
                    )
                    // Meta line under the title, only when showMeta is set.
                    session?.takeIf { showMeta }?.let { s ->
                        val deviceLabel = state.value.hostLabel.ifBlank { host.bareKey() }
                        // The marker is built from both the tunnel and live-connection flags, but
                        // only tunnelOnline decides its color.
                        val live = liveMarker(state.value.tunnelOnline, state.value.liveConnected)
                        // Color.Unspecified means no override color; the error color marks an
                        // offline tunnel.
                        val liveColor =
                            if (state.value.tunnelOnline) Color.Unspecified else MaterialTheme.colorScheme.error
                        // The device label prefers a non-blank hostLabel and otherwise uses the
                        // bare key of host.
                        val meta = sessionHeaderMeta(deviceLabel, s)
                        BoxWithConstraints {
                            // ChatMetaContent returns a function that is applied to this box's
                            // constraints scope; metaLines is passed through and not read here.
                            ChatMetaContent(metaStyle, sheetFirst, live, liveColor, meta, metaLines)(this)
                        }
                    }
                }
            },
            expandedHeight = barHeight,
            modifier = Modifier
                .onSizeChanged { topBarPx.intValue = it.height }
                .testTag("chatTopBar"),
            navigationIcon = {
                if (showBack) {
                    // The back button is built only when showBack is true; otherwise the
                    // navigation slot stays empty.
                    IconButton(onClick = onBack) { Text("←") }
                }
            },
            actions = {
                // Per-chat verbosity picker.
                val verbosity = state.value.verbosity
                ChatSettingsMenu(
                    current = verbosity,
                    onSelect = remember(vm) { { v: Verbosity -> vm.setVerbosity(v) } },
                )
                // A dsh agent opens its trajectory by transcript id; any other agent opens the terminal.
                val s = state.value.session
                if (Runtime.isDsh(s?.agentType)) {
                    // A null session or a blank transcriptId makes the click do nothing, so
                    // onTrajectory only receives non-blank ids.
                    IconButton(
                        onClick = remember(s, onTrajectory) {
                            {
                                (s?.transcriptId.orEmpty()).takeIf { it.isNotBlank() }?.let(onTrajectory)
                            }
                        },
                    ) { Text("⧉") }
                } else {
                    // Kill runs before onBack, so the stop request is issued before the screen is
                    // left.
                    IconButton(onClick = onTerminal) { TermSymbolIcon() }
                }
                // Stop the agent, then leave the screen.
                KillAction(remember(vm, onBack) { { vm.kill(); onBack() } })
            },
        )
    }
}
