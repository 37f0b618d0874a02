/*
 * Shows a terminal screen for one session: a connecting message until ready is true, then a
 * WebView that loads termUrl. Under it sits an input bar tied to the saved draft for this host and
 * session. The ready, error and reload states come from the caller. This class reads ready, passes
 * error to the WebView client and shows it as an overlay, and increments reload when Retry is
 * tapped. Send and Stop start their network calls on the given scope, so the UI does not wait for
 * them.
 */
package work.turma.app.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.turma.app.AppContainer
import work.turma.app.model.AgentInfo

/**
 * Turns off the lint warning for the JavaScript setting turned on in the WebView factory below.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class TerminalScreenBody(
    private val host: String,
    private val sessionId: String,
    private val agent: AgentInfo?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val termUrl: String,
    private val ready: State<Boolean>,
    private val error: MutableState<String?>,
    private val reload: MutableIntState,
) {
    /**
     * Being an operator lets a caller use an instance like a composable function and pass it the
     * scaffold's content padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the terminal all the height the input bar leaves free.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (!ready.value) {
                    Text("Connecting terminal…",
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(16.dp))
                } else {
                    // The factory runs only when the view first enters composition. A later
                    // recomposition keeps the same WebView, but when ready turns false and then
                    // true again, a new WebView is built and termUrl loads again.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // Keeps the area dark before the page draws anything.
                                setBackgroundColor(Color.parseColor("#0D0D0D"))
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.databaseEnabled = true
                                settings.mediaPlaybackRequiresUserGesture = false
                                // Lets an HTTPS page still load some resources over plain HTTP.
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                webChromeClient = TerminalWebChromeClient()
                                // The client gets the shared error state, and the overlay below
                                // reads that same state.
                                webViewClient = TerminalWebViewClient(error)
                                loadUrl(termUrl)
                            }
                        },
                    )
                }
                // Error overlay drawn on top of the terminal area
                error.value?.let { err ->
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(err, color = MaterialTheme.colorScheme.error)
                        Text(termUrl, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        // Retry only increments reload. It does not clear error.
                        GhostButton("Retry", onClick = { reload.intValue++ })
                    }
                }
            }
            // remember is keyed on host and sessionId, so the draft flow is fetched again only
            // when one of them changes.
            val draftFlow = remember(host, sessionId) { container.drafts.of(host, sessionId) }
            val draft by draftFlow.collectAsStateWithLifecycle()
            // The result is null when agent is null, when it has no sessions, or when no session
            // id matches.
            val session = agent?.sessions?.firstOrNull { it.id == sessionId }?.session
            // Stop shows only while the pane is busy and asks no question. A missing agent or
            // session hides it.
            val isTerminal = (session?.paneBusy == true) && session.question.isBlank()
            // Without a key, this flag survives recomposition but resets when the screen leaves
            // composition.
            val busy = remember { mutableStateOf(false) }
            // Busy clears itself 1500 ms after it is set, so Stop stays hidden for at least that
            // long after a tap. The effect restarts on each change of busy and does nothing when
            // busy is false.
            LaunchedEffect(busy.value) { if (busy.value) { delay(1500); busy.value = false } }
            // If the pane is busy, the question is blank and Stop was not tapped recently, busy is
            // true. Right after a tap it is false for 1500 ms.
            TerminalInputBar(
                text = draft,
                busy = isTerminal && !busy.value,
                onText = { draftFlow.value = it },
                onSend = {
                    val value = draftFlow.value
                    draftFlow.value = ""
                    scope.launch { sendInputQuietly(container, host, sessionId, value) }
                },
                onStop = {
                    busy.value = true
                    scope.launch { interruptSessionQuietly(container, host, sessionId, busy) }
                },
            )
        }
    }
}
