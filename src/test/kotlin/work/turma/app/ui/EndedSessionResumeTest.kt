package work.turma.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runAndroidComposeUiTest
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.turma.app.MainActivity
import work.turma.app.configureApp
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str

/** Resuming an ended session from its view in the sessions tab, from MainActivity to the stand-in hub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EndedSessionResumeTest {
    /**
     * A fresh hub is started for each test instance and shut down after each test, so session
     * state does not carry over.
     */
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    /**
     * Locks the hub's state because the hub answers the app on other threads. Returns true once
     * any host lists a session with this transcript id and status "running".
     */
    private fun running(tid: String) = synchronized(hub.state) {
        hub.state.hosts.flatMap { it.list("sessions") }.map { it.jsonObject }.any { it.str("transcriptId") == tid && it.str("status") == "running" }
    }

    @Test
    fun resumesAnEndedSessionFromItsView() {
        // configureApp is called before the activity launches, so the activity starts against this
        // hub.
        configureApp(hub)
        runAndroidComposeUiTest<MainActivity> {
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Sessions")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Sessions").performClick()
            // The lazy list is found by its scroll-to-index action. Rows outside the viewport are
            // not composed, hence the scrolls before each click.
            val list = onNode(hasScrollToIndexAction())
            // Waiting for this text shows that the hub's sessions have loaded.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix/login-redirect")).fetchSemanticsNodes().isNotEmpty() }
            list.performScrollToNode(hasText("ENDED SESSIONS (1)"))
            onNodeWithText("ENDED SESSIONS (1)").performClick()
            list.performScrollToNode(hasText("fix-token-refresh"))
            onNodeWithText("fix-token-refresh").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Transcript t-0417")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Resume").performClick()
            // The transcript runs again as a live session, and the view gives way to the list.
            waitUntil(timeoutMillis = 10_000) { running("t-0417") }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Transcript t-0417")).fetchSemanticsNodes().isEmpty() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix-token-refresh")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
