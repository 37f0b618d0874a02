/*
 * Renames a session through its actions menu in MainActivity, running against a started hub. The
 * test then checks the new label twice: first in the hub's stored state, then on screen. label
 * digs the label out of hub state under its lock by searching the sessions array of every host.
 */
package work.turma.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/**
 * Renaming a session from the sessions tab, from MainActivity to the stand-in hub. No screen-size
 * qualifier: with one, Robolectric never idles while a dialog holds a text field (robolectric#8460).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionRenameTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    /**
     * first throws when no host lists the id, and that exception ends the waitUntil that calls it.
     */
    private fun label(id: String) = synchronized(hub.state) {
        hub.state.hosts.flatMap { it.list("sessions") }.map { it.jsonObject }.first { it.str("id") == id }.str("label")
    }

    @Test
    fun renamesASessionFromItsMenu() {
        // The app is configured for this hub before MainActivity launches.
        configureApp(hub)
        runAndroidComposeUiTest<MainActivity> {
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Sessions")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Sessions").performClick()
            // A known branch name showing up marks the session list as loaded.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix/login-redirect")).fetchSemanticsNodes().isNotEmpty() }
            // The first card is the session waiting on a question.
            onAllNodesWithContentDescription("Session actions")[0].performClick()
            onNodeWithText("Rename").performClick()
            onNodeWithText("Name").performTextInput("Login redirect")
            onNodeWithText("Save").performClick()
            // The hub's state is checked first, so the following wait on the text confirms that
            // the list re-read the saved label.
            waitUntil(timeoutMillis = 10_000) { label("s-102") == "Login redirect" }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Login redirect")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
