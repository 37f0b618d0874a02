/*
 * Drives SessionsRoute against a started hub and checks its ranking and reordering, a cancel that
 * reaches the hub, the history search and the ended-session view. start saves signed-in settings
 * and registers ComponentActivity, but does not start the fleet. top reads a node's vertical
 * position, and the first test compares these positions to check on-screen order. session looks a
 * session up in hub state and returns null once it is gone.
 */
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

/** The sessions tab against the stand-in hub: ranking, put first, cancel a queued session, history search and the ended view. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SessionsScreenTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    /**
     * The null from firstOrNull is what shows that a cancelled session has left the hub.
     */
    private fun session(id: String) = synchronized(hub.state) {
        hub.state.hosts.flatMap { it.list("sessions") }.map { it.jsonObject }.firstOrNull { it.str("id") == id }
    }

    /**
     * The y of the node's top edge in root coordinates; a smaller value means higher on screen.
     */
    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().positionInRoot.y

    private fun start() {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        app.container.config.save(signedInTo(hub))
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @Test
    fun sessionsTabRanksPutsFirstAndCancelsThroughTheHub() {
        start()
        runAndroidComposeUiTest<ComponentActivity> {
            // SessionsRoute gets false and no-op callbacks, because these tests check only what it
            // shows and what reaches the hub.
            setContent { TurmaTheme { SessionsRoute(false, {}, { _, _ -> }, { _, _ -> }) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("docs/readme")).fetchSemanticsNodes().isNotEmpty() }
            // Waiting on a question ranks active; idle ones newest first; queued and stopped apart.
            for (label in listOf("ACTIVE (1)", "IDLE (2)", "QUEUED (1)", "SLEEPING (1)")) onNodeWithText(label).assertExists()
            // The positions are read on a 3000dp-tall screen configuration, and their rising order
            // means the cards are laid out as the list ranks them.
            val order = listOf("fix/login-redirect", "Rate limits", "exp/tokenizer", "docs/readme").map { onNodeWithText(it).top() }
            assertTrue(order == order.sorted())

            // Menu index 2 belongs to the third card in the order checked above, exp/tokenizer.
            onAllNodesWithContentDescription("Session actions")[2].performClick()
            onNodeWithText("Put first").performClick()
            // waitForIdle lets the reorder compose before positions are read again.
            waitForIdle()
            assertTrue(onNodeWithText("exp/tokenizer").top() < onNodeWithText("Rate limits").top())

            // Cancelling the queued session drops it at the hub and from the next read.
            onNodeWithText("Cancel").performClick()
            // The substring match catches the "QUEUED (1)" header, so the wait ends once no queued
            // section is left.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("QUEUED", substring = true)).fetchSemanticsNodes().isEmpty() }
            // The session has also left the hub's own state, not just the screen.
            assertTrue(session("s-103") == null)
        }
    }

    @Test
    fun historySearchAndEndedView() {
        start()
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { SessionsRoute(false, {}, { _, _ -> }, { _, _ -> }) } }
            // The ended-sessions header with its count shows that the history has loaded.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("ENDED SESSIONS (1)")).fetchSemanticsNodes().isNotEmpty() }
            // The search box is taken as the screen's text-editable node.
            val search = onNode(hasSetTextAction())
            search.performTextReplacement("nothing-like-it")
            // A query matching nothing gives the empty-history text.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("No past sessions", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            search.performTextReplacement("token")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix-token-refresh")).fetchSemanticsNodes().isNotEmpty() }
            // Clearing the query brings back the full history, with its header, before the ended
            // view is opened.
            search.performTextReplacement("")

            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("ENDED SESSIONS (1)")).fetchSemanticsNodes().isNotEmpty() }
            // Tapping the header expands it, so the ended session becomes clickable.
            onNodeWithText("ENDED SESSIONS (1)").performClick()
            onNodeWithText("fix-token-refresh").performClick()
            // The ended view takes the list's place, with its record from the fleet and Resume.
            onNodeWithText("Transcript t-0417").assertExists()
            onNodeWithText("Resume").assertExists()
        }
    }
}
