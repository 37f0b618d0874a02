package work.turma.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import work.turma.app.MainActivity
import work.turma.app.configureApp
import work.turma.hub.DEFAULT_POLICY
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str
import work.turma.hub.with

/** The board tab, reached through the app's bottom bar, against the stand-in hub's acme site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class BoardScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test instance starts its own hub, and stop shuts it after the test, so no hub state
     * carries from one test into the next.
     */
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    // The board polls the hub with delays on the main looper: its clock is moved on while waiting.
    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        // Each check first runs main-looper work due within the next 100 ms, so delayed polls fire
        // during the 15-second wait.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Fetching nodes from onAllNodes yields an empty list when nothing matches, whereas onNode
        // would fail the assertion, so it can be polled.
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches whole text, unlike the substring waits of the other UI tests.
     */
    private fun await(text: String) = await(hasText(text))

    /** Opens the board tab of the app, then [test]. */
    private fun board(test: () -> Unit) {
        // The view-model factory is kept from the JVM's first test, with that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Points the app at this test's hub before the activity is launched.
        configureApp(hub)
        // use closes the scenario, and the activity with it, once the test returns or throws.
        ActivityScenario.launch(MainActivity::class.java).use {
            // build-01 shows on the dashboard, where the app opens. The To Do count of 3 then
            // shows the board has loaded its tickets.
            await("build-01")
            compose.onNodeWithText("Board").performClick()
            await("TO DO 3")
            test()
        }
    }

    /**
     * Takes the first match, as a key can show in more than one place, for example on a card and
     * in the triage queue.
     */
    private fun open(key: String) = compose.onAllNodesWithText(key).onFirst().performClick()

    /** Picks [option] of the picker labelled [label]. */
    private fun pick(label: String, option: String) {
        // A picker's label ends in ▾. The option is matched only inside a popup, so the same text
        // elsewhere on the board is not clicked instead.
        compose.onNodeWithText("$label ▾").performClick()
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * A card's vertical position in root coordinates; a smaller y is higher on screen, which the
     * sort checks compare.
     */
    private fun y(key: String) = compose.onAllNodesWithText(key).onFirst().fetchSemanticsNode().positionInRoot.y

    /**
     * Reads one hub-wide section under the hub's lock, falling back to an empty object when it is
     * missing, so a lookup in it gives null and never throws.
     */
    private fun section(name: String): JsonObject = synchronized(hub.state) { hub.state.hubWide[name]?.jsonObject ?: JsonObject(emptyMap()) }

    @Test
    fun theTicketsShowByStatusWithTheirFiltersAndSort() = board {
        compose.onNodeWithText("IN PROGRESS 3").assertExists()
        compose.onNodeWithText("DONE 2").assertExists()
        compose.onNodeWithText("Queued #1 · capacity").assertExists()
        // A status picked: the other groups count within it.
        compose.onNodeWithText("In Review 1").performClick()
        compose.onNodeWithText("IN PROGRESS 1").assertExists()
        compose.onNodeWithText("API 1").assertExists()
        // A second click on the same chip clears the filter again.
        compose.onNodeWithText("In Review 1").performClick()
        // The board has one text field here, the search. Typing session narrows the tickets, and
        // Hide done leaves Done at 0.
        compose.onNode(hasSetTextAction()).performTextInput("session")
        compose.onNodeWithText("Hide done").performClick()
        compose.onNodeWithText("TO DO 2").assertExists()
        compose.onNodeWithText("DONE 0").assertExists()
        // Sorted by Updated, API-15 sits above API-14. Sorting by Key reverses the pair, and
        // lowest first reverses it back.
        assertTrue(y("API-15") < y("API-14"))
        pick("Sort: Updated", "Key")
        assertTrue(y("API-14") < y("API-15"))
        compose.onNodeWithText("lowest first").performClick()
        assertTrue(y("API-15") < y("API-14"))
    }

    @Test
    fun aTicketOpensInFullAndItsStatusChanges() = board {
        open("API-13")
        await("Seen twice this week.")
        compose.onNodeWithText("The refresh fails once after a deploy; retry it before signing the user out.").assertExists()
        // The status picker is labelled with the ticket's current status, here In Progress.
        pick("In Progress", "Done")
        await("✓ Moved to Done")
        await("DONE 3")
        // The new status is checked in the hub's board for the site, not only on screen.
        assertEquals("Done", synchronized(hub.state) { hub.state.tickets.board("acme").first { it.str("key") == "API-13" }.str("status") })
        // A card dragged to the next column takes that column's first status.
        compose.onNodeWithText("Close").performClick()
        val card = compose.onAllNodesWithText("API-14").onFirst()
        // The press is held a second on the Compose clock before moving, so it counts as a long
        // press that starts a drag.
        card.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        card.performTouchInput {
            // 140 dp to the right on this 411 dp wide screen is expected to drop the card in the
            // next column.
            moveBy(Offset(140.dp.toPx(), 0f))
            up()
        }
        await("API-14: ✓ Moved to In Progress")
    }

    @Test
    fun aSessionStartsFromATicketAndOpensInChat() = board {
        open("API-14")
        compose.onNodeWithText("Start").performClick()
        // The chatTitle tag appearing shows the app left the board for the new session's chat.
        await(hasTestTag("chatTitle"))
        val sessions = synchronized(hub.state) { hub.state.hosts.first { it.str("key") == "acme:build-01" }.list("sessions") }
        // The hub must have started the session on build-01 with the ticket key as branch and api
        // as repo.
        assertTrue(sessions.any { it.jsonObject.str("branch") == "API-14" && it.jsonObject.str("repo") == "api" })
    }

    @Test
    fun anEpicShowsItsRun() = board {
        // The epic's summary counts its tickets by state and shows its limit of two running at
        // once.
        compose.onNodeWithText("1 of 4 done · 1 running · 1 ready · 1 blocked · at most 2 at once").assertExists()
        compose.onNodeWithText("WAVE 2").assertExists()
        for (status in listOf("ready", "blocked")) compose.onNodeWithText(status).assertExists()
        // An epic built from an idea joins the site's tickets.
        compose.onNodeWithText("New epic").performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Audit log")
        compose.onNode(hasSetTextAction() and hasText("Idea")).performTextInput("Record who changed what")
        compose.onNodeWithText("Build").performClick()
        // The epic is built from the title and idea, and its result names the ticket key the hub
        // gave it.
        await("Audit log: done → API-201")
    }

    @Test
    fun aTriageActionAndAPinApply() = board {
        // WEB-7 heads the triage queue; skipping it brings API-15 to the front as #1.
        open("#1 WEB-7")
        pick("Triage: none", "Skip")
        await("#1 API-15")
        // Host options list offline hosts too, marked as such.
        pick("Host: none", "laptop-ana (offline)")
        await("Host: laptop-ana (offline) ▾")
        // The pin is stored in the hub-wide ticketAgents section under the site and ticket key.
        assertEquals("acme:laptop-ana", section("ticketAgents")["acme/WEB-7"]?.jsonObject?.str("host"))
    }

    @Test
    fun autoStartAndAutoMergeToggle() = board {
        // Auto-start starts on and Auto-merge off; each toggle is clicked once.
        compose.onNode(hasText("Auto-start") and isToggleable()).assertIsOn().performClick()
        compose.onNode(hasText("Auto-merge") and isToggleable()).assertIsOff().performClick()
        await("✓ Auto-merge on for acme")
        // Both flags are read from the hub's own sections, polled because the saves complete after
        // the clicks return.
        compose.waitUntil(15_000) { section("autoMergeOrgs")["acme"] == JsonPrimitive(true) && section("autoStartOrgs")["acme"] == JsonPrimitive(false) }
        // The switch turning on is awaited, as it follows the saved state, not the click.
        await(hasText("Auto-merge") and isToggleable() and isOn())
        compose.onNode(hasText("Auto-start") and isToggleable()).assertIsOff()
    }

    @Test
    fun thePermissionPolicyShowsAndSaves() = board {
        compose.onNodeWithText("Permission policy").performClick()
        // The editor loads the hub's default policy text and marks it as default.
        await(DEFAULT_POLICY)
        compose.onNodeWithText("default").assertExists()
        // The field is found by its current text and replaced whole.
        compose.onNode(hasSetTextAction() and hasText(DEFAULT_POLICY)).performTextReplacement("Ask before every command.")
        compose.onNodeWithText("Save").performClick()
        await("✓ Permission policy of acme saved")
        // The saved text is stored per site in the hub's board policies.
        assertEquals("Ask before every command.", synchronized(hub.state) { hub.state.board.policies["acme"] })
    }

    @Test
    fun aFailedCallShowsTheHubsReason() = board {
        // With build-01 marked offline in the hub, the start is refused and the board shows the
        // hub's reason word for word.
        synchronized(hub.state) { hub.state.updateHost("acme:build-01") { it.with("online" to JsonPrimitive(false)) } }
        open("API-14")
        compose.onNodeWithText("Start").performClick()
        await("no online host of acme can take API-14")
    }
}
