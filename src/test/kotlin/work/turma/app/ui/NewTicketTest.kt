/*
 * Files a ticket through NewTicketAction, shown alone in a ComponentActivity against a started
 * StandInHub. It then checks that the hub recorded the ticket, and that a later refusal from the
 * hub appears as text in the form. The app's settings are saved and its fleet is started before
 * any content is set. A local waitFor pushes the main looper's clock forward while it polls for
 * text, and the pick and create helpers build on it to drive the dropdowns and the summary field.
 */
package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import work.turma.app.TurmaApplication
import work.turma.app.signedInTo
import work.turma.app.ui.theme.TurmaTheme
import work.turma.hub.StandInHub
import work.turma.hub.str

/** A ticket filed from the header's new-ticket action against the stand-in hub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NewTicketTest {
    /**
     * Each test instance starts its own hub here and shuts it down in stop, so no ticket or
     * project state carries over between tests.
     */
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun aTicketIsFiledAndItsKeyShownAndAHubErrorIsShown() {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        // Settings pointing at this hub are saved before the fleet is started.
        app.container.config.save(signedInTo(hub))
        app.container.fleet.start()
        // Robolectric launches only activities its package manager knows of, so ComponentActivity
        // is registered before runAndroidComposeUiTest starts it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { NewTicketAction() } }
            // The form polls the hub with delays on the main looper: its clock is moved on while waiting.
            fun waitFor(text: String) = waitUntil(timeoutMillis = 10_000) {
                // Each check idles the main looper by 100 ms, so delayed posts fall due between
                // checks; without it, the polling would stall and the 10 s wait would run out.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            }
            fun pick(picker: String, option: String) {
                // A picker's label carries a "▾" suffix, and it appears only once its data has
                // arrived, so pick waits for the label before opening it and clicking the option.
                waitFor("$picker ▾")
                onNodeWithText("$picker ▾").performClick()
                onNodeWithText(option).performClick()
            }
            fun create(summary: String) {
                // Matching on the set-text action as well picks the editable field that shows
                // "Summary", and not some other node with the same text.
                onNode(hasSetTextAction() and hasText("Summary")).performTextInput(summary)
                onNodeWithText("Create").performClick()
            }
            onNodeWithContentDescription("New ticket").performClick()
            pick("Pick a site", "acme")
            // The hub's metadata is pending once before the projects, then the types, come.
            pick("Pick a project", "Platform API (API)")
            pick("Pick a type", "Bug")
            create("Login loops after expiry")
            // The confirmation carries the key the hub assigned, here API-101, and it is awaited
            // before hub state is read.
            waitFor("Created API-101")
            // The filed tickets are read under the state's lock, since the hub answers requests on
            // its server thread.
            assertEquals(
                listOf("API-101" to "Login loops after expiry"),
                synchronized(hub.state) { hub.state.tickets.filed.getValue("acme").map { it.str("key") to it.str("summary") } },
            )
            // A project gone from the site since the form loaded: the hub's reason shows.
            synchronized(hub.state) { hub.state.tickets.projects.getValue("acme").remove("API") }
            // The second ticket goes out after "Another", with the API project already removed at
            // the hub.
            onNodeWithText("Another").performClick()
            create("Second one")
            // The text awaited is the hub's own refusal reason, shown by the form as it stands.
            waitFor("unknown project API on acme")
        }
    }
}
