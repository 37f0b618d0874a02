/*
 * Opens a session's terminal and its trajectory from its chat in MainActivity, with the hub
 * serving the pages and data. openFromChat waits for the session "Rate limits", opens its chat and
 * waits for the top bar's links before it runs the given click. webView walks the window's view
 * tree to find the terminal's WebView, whose loaded URL and the CookieManager's cookies are then
 * checked. The tests cover the cookie that carries the session, a failed password sign-in followed
 * by a retry, and the totals and turns of a trajectory.
 */
package work.turma.app.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.turma.app.MainActivity
import work.turma.app.TurmaApplication
import work.turma.app.configureApp
import work.turma.hub.HubState
import work.turma.hub.StandInHub
import work.turma.hub.with

/** The terminal and the trajectory of a session, opened from its chat against the stand-in hub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TerminalTrajectoryTest {
    private val hub = StandInHub().start()
    /**
     * A getter, so each read fetches the config from the current application container.
     */
    private val config get() = ApplicationProvider.getApplicationContext<TurmaApplication>().container.config

    @After
    fun stop() = hub.shutdown()

    /**
     * Matches on substrings, so a fragment of a longer line is enough.
     */
    private fun AndroidComposeUiTest<MainActivity>.await(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun AndroidComposeUiTest<MainActivity>.webView(): WebView? {
        // Depth-first, returning the first WebView found or null; a view that is neither a WebView
        // nor a ViewGroup yields null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // activity!! throws if the scenario has no activity at the time.
        return find(activity!!.window.decorView)
    }

    /** The chat of "Rate limits", then its top-bar link [link]. */
    private fun AndroidComposeUiTest<MainActivity>.openFromChat(link: AndroidComposeUiTest<MainActivity>.() -> Unit) {
        await("Rate limits")
        onNodeWithText("Rate limits").performClick()
        // Either the trajectory glyph or the Terminal description appearing shows that the chat's
        // top bar has rendered.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("⧉") or hasContentDescription("Terminal")).fetchSemanticsNodes().isNotEmpty() }
        link()
    }

    @Test
    fun theTerminalLoadsTheHubsPageWithTheSessionCookieAndSendsCtrlC() {
        configureApp(hub)
        // The token is read after configureApp, so the cookie can be checked against the value the
        // app was given.
        val token = config.current.sessionToken
        runAndroidComposeUiTest<MainActivity> {
            openFromChat { onNodeWithContentDescription("Terminal").performClick() }
            waitUntil(timeoutMillis = 15_000) { webView() != null }
            // The terminal page is hub.url followed by term/, the session id and a trailing slash.
            assertEquals("${hub.url}term/s-101/", shadowOf(webView()).lastLoadedUrl)
            assertTrue(CookieManager.getInstance().getCookie(hub.url).contains("hub_session=$token"))
            onNodeWithText("Stop (Ctrl-C)").performClick()
            // Interrupts are recorded under the host key, a slash and the session id, and read
            // under the chats lock.
            waitUntil(timeoutMillis = 10_000) { synchronized(hub.state.chats) { "acme:build-01/s-101" in hub.state.chats.interrupts } }
        }
    }

    @Test
    fun aPasswordSignsInAfreshAndARefusalShowsWhyUntilRetried() {
        configureApp(hub)
        // A wrong password with no token makes the first terminal attempt fail its sign-in.
        config.save(config.current.copy(password = "wrong", sessionToken = ""))
        runAndroidComposeUiTest<MainActivity> {
            openFromChat { onNodeWithContentDescription("Terminal").performClick() }
            await("Could not open terminal")
            // The right password is saved before Retry, so the second attempt signs in.
            config.save(config.current.copy(password = HubState.PASSWORD))
            onNodeWithText("Retry").performClick()
            waitUntil(timeoutMillis = 15_000) { webView() != null }
            // The cookie the login minted, planted for the whole hub, is one the hub accepts.
            val cookie = CookieManager.getInstance().getCookie(hub.url).split(';').map { it.trim() }.first { it.startsWith("hub_session=") }
            assertTrue(hub.state.signedIn(cookie))
        }
    }

    @Test
    fun theTrajectoryOfADshSessionShowsItsTurnsAndTotals() {
        // Before the app reads the fleet, s-101 gets the agent type dsh and transcript t-0417,
        // which decide what the ⧉ trajectory shows.
        hub.state.updateSession("acme:build-01", "s-101") { it.with("agentType" to JsonPrimitive("dsh"), "transcriptId" to JsonPrimitive("t-0417")) }
        configureApp(hub)
        runAndroidComposeUiTest<MainActivity> {
            openFromChat { onNodeWithText("⧉").performClick() }
            // The summary line is awaited, so the checks below run only after the trajectory has
            // loaded.
            await("2 turns · 5 steps · 3 tool calls · 1 errors")
            onNodeWithText("fix-token-refresh").assertExists()
            onNodeWithText("in 48.2k · out 3.1k · cache read 120k · cache write 0 · 94.0 s").assertExists()
            onNodeWithText("Turn 1 · tool_use").assertExists()
            onNodeWithText("✗ run_tests npm test -- refresh · 12.4 s").assertExists()
            onNodeWithText("edit_file src/auth/refresh.ts · 0.1 s").assertExists()
        }
    }
}
