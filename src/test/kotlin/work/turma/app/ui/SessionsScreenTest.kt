package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.turma.app.TurmaApplication
import work.turma.app.signedInTo
import work.turma.app.ui.theme.TurmaTheme
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str

/** The sessions tab against the stand-in hub: ranking, put first, rename, history search, ended view and resume. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SessionsScreenTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    private fun session(id: String) = synchronized(hub.state) {
        hub.state.hosts.flatMap { it.list("sessions") }.map { it.jsonObject }.firstOrNull { it.str("id") == id }
    }

    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().positionInRoot.y

    private fun start() {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        app.container.config.save(signedInTo(hub))
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @Test
    fun sessionsTabRanksPutsFirstAndRenamesThroughTheHub() {
        start()
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { SessionsRoute(false, {}, { _, _ -> }, { _, _ -> }) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Rate limits")).fetchSemanticsNodes().isNotEmpty() }
            // Waiting on a question ranks active; idle ones newest first; queued and stopped apart.
            for (label in listOf("ACTIVE (1)", "IDLE (2)", "QUEUED (1)", "SLEEPING (1)")) onNodeWithText(label).assertExists()
            val order = listOf("fix/login-redirect", "Rate limits", "exp/tokenizer", "docs/readme").map { onNodeWithText(it).top() }
            assertTrue(order == order.sorted())

            onAllNodesWithContentDescription("Session actions")[2].performClick()
            onNodeWithText("Put first").performClick()
            waitForIdle()
            assertTrue(onNodeWithText("exp/tokenizer").top() < onNodeWithText("Rate limits").top())

            onAllNodesWithContentDescription("Session actions")[2].performClick()
            onNodeWithText("Rename").performClick()
            onNode(hasSetTextAction() and hasText("Rate limits")).performTextReplacement("Limits v2")
            onNodeWithText("Save").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Limits v2")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(session("s-101")?.str("label") == "Limits v2")
        }
    }

    @Test
    fun historySearchAndEndedViewResume() {
        start()
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { SessionsRoute(false, {}, { _, _ -> }, { _, _ -> }) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("ENDED SESSIONS (1)")).fetchSemanticsNodes().isNotEmpty() }
            val search = onNode(hasSetTextAction())
            search.performTextReplacement("nothing-like-it")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("No past sessions", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            search.performTextReplacement("token")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix-token-refresh")).fetchSemanticsNodes().isNotEmpty() }
            search.performTextReplacement("")

            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("ENDED SESSIONS (1)")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("ENDED SESSIONS (1)").performClick()
            onNodeWithText("fix-token-refresh").performClick()
            // The ended view takes the list's place; Resume runs the transcript again and returns.
            onNodeWithText("Transcript t-0417").assertExists()
            onNodeWithText("Resume").performClick()
            waitUntil(timeoutMillis = 10_000) { hub.state.hosts.any { h -> h.list("sessions").any { it.jsonObject.str("transcriptId") == "t-0417" } } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("ENDED SESSIONS (0)")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
