/*
 * Exercises FleetScreen's dialogs without MainActivity: the settings store is seeded with a hub
 * session, the screen is hosted in a bare ComponentActivity, and each action is taken from a
 * card's controls. Every step waits on the hub's recorded state or on the screen's reply, since
 * requests run off the main thread. The steps share one screen and one hub, so their order
 * matters: the kill, spawn, resume and restart each see what the earlier ones left.
 */
package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.turma.app.TurmaApplication
import work.turma.app.ui.theme.TurmaTheme
import work.turma.hub.HubState
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str

/**
 * The dashboard's dialogs, from the cards of [FleetScreen] to the stand-in hub. No screen-size
 * qualifier: with one, Robolectric never idles while a dialog holds a text field (robolectric#8460).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FleetDialogsTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun sessionMenuSpawnResumeAndRestartReachTheHub() {
        // Saving configured settings with a token the hub has just issued lets the screen start
        // already signed in to this hub.
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        app.container.config.save(
            work.turma.app.data.Config.Settings(configured = true, hubUrl = hub.url, user = HubState.USER, sessionToken = hub.state.signIn()),
        )
        // Robolectric must know the activity before runAndroidComposeUiTest can launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { FleetScreen(onOpenChat = { _, _ -> }) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Rate limits")).fetchSemanticsNodes().isNotEmpty() }

            // The card's menu offers the by-id verbs of a running session.
            onNode(hasContentDescription("Actions") and hasParent(hasText("Rate limits"))).performScrollTo().performClick()
            // A running session's menu has no Start entry.
            onNodeWithText("Start").assertDoesNotExist()
            onNodeWithText("Kill").performScrollTo().performClick()
            // Polls the hub's state rather than the screen, so the kill is shown to have reached
            // the hub.
            waitUntil(timeoutMillis = 10_000) { sessionStatus("s-101") == "stopped" }
            onNodeWithText("Kill").assertDoesNotExist()

            onAllNodesWithContentDescription("Start a session in this repo").onFirst().performScrollTo().performClick()
            // Spawn stays disabled until a prompt is typed; the label is optional.
            onNodeWithText("Spawn").assertIsNotEnabled()
            onNodeWithText("Prompt").performTextInput("tidy the docs")
            onNodeWithText("Label (optional)").performTextInput("Docs pass")
            onNodeWithText("Spawn").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Docs pass")).fetchSemanticsNodes().isNotEmpty() }

            onNodeWithText("Resume").performScrollTo().performClick()
            // The resume picker lists ended sessions by name, and choosing one sends the resume.
            onNodeWithText("fix-token-refresh").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("fix-token-refresh")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Resume").assertDoesNotExist()

            onAllNodesWithContentDescription("Restart agent").onFirst().performScrollTo().performClick()
            onNodeWithText("Restart").performClick()
            // Matched by substring, so only the part that names the host build-01 is checked.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("restarting build-01's agent", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun sessionStatus(id: String): String = synchronized(hub.state) {
        // Returns an empty string when no host lists the id, so the wait keeps polling instead of
        // throwing.
        hub.state.hosts.flatMap { it.list("sessions") }.map { it.jsonObject }.firstOrNull { it.str("id") == id }?.str("status") ?: ""
    }
}
