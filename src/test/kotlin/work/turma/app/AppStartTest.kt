/*
 * Boots the main activity under Robolectric against a StandInHub that this test instance starts
 * and shuts down after each test. It checks that the app first lands on the Dashboard tab once the
 * fleet text shows.
 */
package work.turma.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isSelected
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.turma.hub.StandInHub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun theAppOpensOnTheDashboardOfTheConfiguredHub() {
        configureApp(hub)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Polls for up to 15 s until any node shows "build-01", and only then checks which tab
            // is selected.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("build-01").fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(isSelected()).assertTextContains("Dashboard")
        }
    }
}
