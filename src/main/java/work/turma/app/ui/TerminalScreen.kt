package work.turma.app.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.tunnelOnlineOf

// The in-app terminal: a WebView showing the active hub's
// `/term/<sessionId>/` page. A WebView can't add auth headers per request,
// so the hub's auth cookie is planted up-front instead — the stored
// `sessionToken` (`hub_session`), or otherwise a fresh login — and the term
// page then authenticates through that cookie.

/** Full-screen terminal for [host]'s [sessionId]. [onBack] leaves the screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(host: String, sessionId: String, onBack: () -> Unit) {
    // The cast fails unless the application class is TurmaApplication.
    val app = LocalContext.current.applicationContext as TurmaApplication
    val c = app.container
    val active = c.config.current
    val url = "${active.baseUrl}term/$sessionId/"
    val scope = rememberCoroutineScope()
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // Liveness of this terminal's host, matched by `host` against the polled
    // fleet snapshot.
    val fleetState by c.fleet.state.collectAsStateWithLifecycle()
    val info = fleetState.agents.firstOrNull { it.key == host }
    val hubOnline = tunnelOnlineOf(info)
    // Reload only on an actual offline -> online transition, not on first entry.
    var sawTunnelDown by remember { mutableStateOf(false) }
    // This effect is keyed on hubOnline, so it runs on entry and on each change. The sequence
    // online, offline, online bumps reloadKey once. Entering while online never does, because
    // sawTunnelDown starts false.
    LaunchedEffect(hubOnline) {
        if (hubOnline && sawTunnelDown) reloadKey++
        sawTunnelDown = !hubOnline
    }

    // false until the hub's auth cookie has been planted (off-main) for this attempt.
    val ready by produceState(false, sessionId, reloadKey) {
        loadError = null
        value = withContext(Dispatchers.IO) { plantCookie(c, active.baseUrl) }
        if (!value) loadError = "The hub did not let this account in."
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Terminal")
                        Text(if (hubOnline) "Connecting…" else "Off",
                            style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = {
                    androidx.compose.material3.IconButton(onClick = onBack) {
                        Icon(androidx.compose.material.icons.Icons.Default.ArrowBack,
                            contentDescription = "Back")
                    }
                },
                actions = {
                    androidx.compose.material3.TextButton(onClick = {
                        // Reconnect: re-plant the cookie and reload the page.
                        reloadKey++
                    }) { Text("Reconnect") }
                    // Send Ctrl-C to [sessionId].
                    androidx.compose.material3.TextButton(onClick = {
                        scope.launch {
                            runCatching { c.client.api.interruptSession(host, sessionId) }
                        }
                    }) { Text("Stop (Ctrl-C)") }
                },
            )
        },
        modifier = Modifier.imePadding(),
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branch order matters: an error wins over loading, and the WebView is composed only
            // after the cookie is planted.
            when {
                loadError != null -> {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Could not open terminal", style = MaterialTheme.typography.titleSmall)
                        Text(loadError ?: "", style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 6.dp))
                        androidx.compose.material3.Button(onClick = {
                            loadError = null; reloadKey++
                        }, modifier = Modifier.padding(top = 12.dp)) { Text("Retry") }
                    }
                }
                !ready -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                else -> {
                    VerifiedEnvironmentWebView(
                        url = url,
                        container = c,
                    )
                }
            }
            // While the tunnel is down, show a connecting overlay on top of
            // the last loaded page.
            if (!tunnelOnlineOf(info)) {
                // This is declared after the content in the same Box, so it draws above the
                // spinner, error or WebView.
                Box(Modifier.fillMaxSize()) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Connecting…",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface)
                        ConnectingDots(
                            auto = true, onRetry = { c.fleet.reconnect(host) })
                    }
                }
            }
        }
    }
}

/**
 * The hub page at [url] in a WebView that stays on the container's hub: JavaScript and storage
 * are on for the terminal, and a link off the hub is not followed.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VerifiedEnvironmentWebView(url: String, container: AppContainer) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                        !request.url.toString().startsWith(container.config.current.baseUrl)
                }
                loadUrl(url)
            }
        },
    )
}

/**
 * Three dots lit in turn while a connection comes back. With [auto] [onRetry] runs every few
 * seconds while they show; otherwise a tap on them retries.
 */
@Composable
fun ConnectingDots(auto: Boolean, onRetry: () -> Unit) {
    val retry by rememberUpdatedState(onRetry)
    var lit by remember { mutableIntStateOf(0) }
    LaunchedEffect(auto) {
        var ticks = 0
        while (true) {
            delay(400)
            lit = (lit + 1) % 3
            if (auto && ++ticks % 10 == 0) retry()
        }
    }
    Row(Modifier.clickable(enabled = !auto, onClick = onRetry), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(3) { i ->
            Box(Modifier.size(6.dp).background(MaterialTheme.colorScheme.onSurface.copy(alpha = if (i == lit) 1f else 0.3f), CircleShape))
        }
    }
}

/** The terminal page's client: a failed load of the page itself shows in [error]. */
internal class TerminalWebViewClient(private val error: MutableState<String?>) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest, err: WebResourceError) {
        if (request.isForMainFrame) error.value = err.description?.toString() ?: "The terminal did not load."
    }
}

/** The terminal page's chrome client, so that the page's own dialogs (alert, confirm) show. */
internal class TerminalWebChromeClient : WebChromeClient()

/** Text typed to a session starts its sentences with a capital. */
val sentenceCapsKeyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)

/**
 * The terminal input bar: a text field plus (while busy) a stop button.
 * `Send` is enabled by non-blank text alone — a prompt sent mid-turn queues —
 * and `busy` only shows or hides the stop button.
 */
@Composable
fun TerminalInputBar(text: String, busy: Boolean, onText: (String) -> Unit, onSend: () -> Unit, onStop: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = text, onValueChange = onText, maxLines = 4,
            placeholder = { Text("Send to the terminal…") },
            keyboardOptions = sentenceCapsKeyboard,
            modifier = Modifier.weight(1f),
        )
        if (busy) {
            IconButton(onClick = onStop) { Icon(Icons.Filled.Close, contentDescription = "Stop") }
        }
        // Enabled by text content only.
        IconButton(onClick = { if (text.isNotBlank()) onSend() }, enabled = text.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, if (busy) "Send (queues mid-turn)" else "Send")
        }
    }
}

/**
 * Establish the cookie the embedded page and its WebSocket present. With a
 * stored `sessionToken` and no password, `hub_session` is planted directly.
 * Otherwise the app logs in with user and password through the container's
 * HTTP client and copies the returned cookies into WebView's cookie store.
 */
internal fun plantCookie(c: AppContainer, baseUrl: String): Boolean {
    val hub = c.config.current
    val cookieValue = hub.sessionToken
    return try {
        // The stored token is used only when no password is set. A non-empty password always
        // causes a fresh login, even if a token exists.
        if (cookieValue.isNotBlank() && hub.password.isEmpty()) {
            val mgr = CookieManager.getInstance()
            mgr.setAcceptCookie(true)
            mgr.setCookie(baseUrl, "hub_session=$cookieValue; Path=/")
            // The cookie store is flushed before returning, so the cookie is in place before the
            // WebView is composed.
            mgr.flush()
            return true
        }
        // No stored token: log in to mint the cookie.
        val body = """{"username":${jsonStr(hub.user)},"password":${jsonStr(hub.password)}}"""
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("${baseUrl}api/login").post(body).build()
        c.client.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val mgr = CookieManager.getInstance()
            mgr.setAcceptCookie(true)
            resp.headers("Set-Cookie").forEach {
                // Only the name=value part before the first ';' is kept, and every attribute is
                // dropped for a forced Path=/. For example, "hub_session=abc; HttpOnly; Path=/api"
                // is stored as "hub_session=abc; Path=/". Headers with no '=' are skipped.
                val kv = it.substringBefore(';').trim()
                if (kv.contains('=')) mgr.setCookie(baseUrl, "$kv; Path=/")
            }
            mgr.flush()
            true
        }
    } catch (_: Exception) { false }
}

/**
 * This escapes backslash, double quote, newline and, as \u escapes, the other control characters.
 * For example, a"b becomes "a\"b".
 */
private fun jsonStr(s: String): String =
    buildString { append('"'); for (ch in s) when (ch) {
        '\\' -> append("\\\\"); '"' -> append("\\\""); '\n' -> append("\\n")
        in '\u0000'..'\u001f' -> append("\\u%04x".format(ch.code)); else -> append(ch)
    }; append('"') }
