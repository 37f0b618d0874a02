package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.turma.app.TurmaApplication
import work.turma.app.data.OrgFilter
import work.turma.app.ui.theme.TurmaTheme
import work.turma.hub.HubState
import work.turma.hub.StandInHub
import work.turma.hub.with

/** The dashboard against the stand-in hub: hosts, repos, sessions, tiles, collapse, org filter, refresh. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class FleetScreenTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun dashboardShowsNarrowsCollapsesAndRereadsTheFleet() {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        app.container.config.save(
            work.turma.app.data.Config.Settings(
                configured = true, hubUrl = hub.url, user = HubState.USER, sessionToken = hub.state.signIn(),
            ),
        )
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { FleetScreen(onOpenChat = { _, _ -> }) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("build-01")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("gpu-02").assertExists()
            onNodeWithText("Rate limits").assertExists()
            onNodeWithText("HOSTS ONLINE").assertExists()

            // Tapping a host header hides its cards and tapping again shows them; "Rate limits"
            // stands for a card under build-01.
            onNodeWithText("build-01").performClick()
            onNodeWithText("Rate limits").assertDoesNotExist()
            onNodeWithText("build-01").performClick()
            onNodeWithText("Rate limits").assertExists()

            // Choosing globex hides build-01. gpu-02 may match more than one node, hence onFirst.
            onNodeWithText("All orgs").performClick()
            onNodeWithText("globex").performClick()
            onNodeWithText("build-01").assertDoesNotExist()
            onAllNodesWithText("gpu-02").onFirst().assertExists()
            // The choice is also persisted: a new OrgFilter over the same app context reads back
            // only globex.
            assertEquals(setOf("globex"), OrgFilter(app).stored.value)

            // The hub's state is changed under its lock. The app sees the change only after the
            // Refresh tap forces a new read, which then shows a notice about re-pairing push.
            synchronized(hub.state) { hub.state.hubWide = hub.state.hubWide.with("pushEnabled" to JsonPrimitive(false)) }
            onNodeWithContentDescription("Refresh").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("re-pair push", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
