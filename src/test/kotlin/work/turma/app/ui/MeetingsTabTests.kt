package work.turma.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import work.turma.app.MainActivity
import work.turma.app.TurmaApplication
import work.turma.app.configureApp
import work.turma.hub.StandInHub
import work.turma.hub.str

/**
 * The Meetings tab against the stand-in hub, through MainActivity: a class a job, since the view
 * models' main-thread work does not outlive a test's app within one JVM (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
abstract class MeetingsTab {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    // Waits, moving the main looper's clock on (the create-field polls wait on it) while the hub answers.
    protected fun waitUntil(done: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            compose.waitForIdle()
            if (done()) return
        }
        throw AssertionError("still waiting after a minute")
    }

    protected fun waitFor(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    protected fun onMeetingsTab(block: () -> Unit) {
        configureApp(hub)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("build-01")
            compose.onNodeWithText("Meetings").performClick()
            waitFor("Checkout design review")
            block()
        }
    }

    protected fun openDaily() {
        compose.onAllNodesWithText("Brief ready", substring = true).onFirst().performClick()
        waitFor("Rate limits ship today; the login redirect needs an owner.")
    }
}

/** J22: the triage list, the brief, Run now and a settings save. */
class MeetingsTriageTest : MeetingsTab() {
    @Test
    fun theTabListsMeetingsShowsTheBriefRunsItAndSavesASetting() {
        onMeetingsTab {
            compose.onNodeWithText("Needs review 4").assertExists()
            openDaily()
            compose.onNodeWithText("Run now").performClick()
            waitFor("Run 2: 4 of 4 proposals wait for review.")
            compose.onNodeWithText("Brief settings").performClick()
            compose.onNode(hasSetTextAction() and hasText("acme-standup")).performTextReplacement("  acme-daily ")
            compose.onAllNodesWithText("Save")[3].performClick()
            // The hub's answer (trimmed) replaces what was typed, and the next fleet read carries it.
            waitFor(hasSetTextAction() and hasText("acme-daily"))
            compose.onNodeWithText("Saved ✓").assertExists()
            val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
            waitUntil { app.container.fleet.state.value.answer.meetingLabels["acme"]?.label == "acme-daily" }
        }
    }
}

/** J23: proposals approved, rejected, reopened, and an empty title refused. */
class MeetingsReviewTest : MeetingsTab() {
    @Test
    fun proposalsAreApprovedRejectedReopenedAndAnEmptyTitleIsRefused() {
        onMeetingsTab {
            openDaily()
            waitFor("Pick a project ▾")
            compose.onNodeWithText("Pick a project ▾").performClick()
            compose.onNodeWithText("Platform API (API)").performClick()
            compose.onAllNodesWithText("Approve")[0].performClick()
            waitFor("✓ Created API-101")
            assertEquals(
                listOf("Add rate-limit headers to API responses"),
                synchronized(hub.state) { hub.state.tickets.filed.getValue("acme").map { it.str("summary") } },
            )
            compose.onAllNodesWithText("Reject")[0].performClick()
            waitFor("Rejected")
            compose.onNodeWithText("Reopen").performClick()
            waitUntil { compose.onAllNodesWithText("Rejected").fetchSemanticsNodes().isEmpty() }
            compose.onAllNodesWithText("Edit")[0].performClick()
            compose.onNode(hasSetTextAction() and hasText("Login redirect loops for signed-out users")).performTextReplacement("")
            compose.onNodeWithText("Approve").performClick()
            waitFor("Approving failed — a proposal needs a title")
        }
    }
}

/** J24: a meeting's transcript. */
class MeetingsTranscriptTest : MeetingsTab() {
    @Test
    fun aMeetingsTranscriptOpens() {
        onMeetingsTab {
            openDaily()
            compose.onAllNodesWithText("Transcript")[0].performClick()
            waitFor("0:06  Bruno Reis: They pass review. Clients should see how close they are to the limit.")
            compose.onNodeWithText("0:02  Ana Prado: Morning. Rate limits first?").assertExists()
        }
    }
}

/** J25: a meeting archived and restored. */
class MeetingsArchiveTest : MeetingsTab() {
    @Test
    fun aMeetingIsArchivedAndRestored() {
        onMeetingsTab {
            // The ticks of the daily standup, the design review and the eval sync, in list order.
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.onNodeWithText("Archive").performClick()
            waitFor("Archived 1")
            compose.onNodeWithText("Checkout design review", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Archived 1").performClick()
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithText("Restore").performClick()
            waitFor("Archived 0")
            assertEquals("0", synchronized(hub.state) { hub.state.meetings.meetings.getValue("acme")[1].str("archivedAt") })
        }
    }
}

/** J26: a capture started and stopped on a host. */
class MeetingsCaptureTest : MeetingsTab() {
    @Test
    fun aCaptureStartsAndStops() {
        onMeetingsTab {
            compose.onNode(hasTestTag("cap-open")).performClick()
            compose.onNode(hasTestTag("cap-title")).performTextReplacement("Planning")
            compose.onNode(hasTestTag("cap-consent")).performClick()
            compose.onNode(hasTestTag("cap-start")).performClick()
            waitFor("Turma is capturing")
            compose.onNode(hasTestTag("cap-stop")).performClick()
            waitFor(hasTestTag("cap-open"))
            // The recording is now a meeting of acme, waiting for a host to read it.
            waitFor("Planning")
            assertEquals("queued", synchronized(hub.state) { hub.state.meetings.meetings.getValue("acme")[0].str("status") })
        }
    }
}

/** J27: the calendar opens in the tab beside the triage list, with the hub's week. */
class MeetingsCalendarTest : MeetingsTab() {
    @Test
    fun theCalendarOpensBesideTheTriageList() {
        onMeetingsTab {
            compose.onNodeWithText("Calendar").performClick()
            waitFor("laptop-ana is offline")
            compose.onNodeWithText("Triage").performClick()
            waitFor("Checkout design review")
        }
    }
}
