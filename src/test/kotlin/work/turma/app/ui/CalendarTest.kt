package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import work.turma.app.TurmaApplication
import work.turma.app.signedInTo
import work.turma.app.ui.theme.TurmaTheme
import work.turma.app.vm.CalendarViewModel
import work.turma.hub.StandInHub
import work.turma.hub.str

/** The calendar against the stand-in hub's week: its grid, its events and their repeats, and the links of a capture. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1400dp")
class CalendarTest {
    /**
     * Each test instance starts its own hub, and stop shuts it after the test.
     */
    private val hub = StandInHub().start()
    /**
     * A getter, so each read goes to the hub's state as it is now; readers below still take the
     * hub state's lock.
     */
    private val calendars get() = hub.state.calendars

    @After
    fun stop() = hub.shutdown()

    private fun calendar(test: ComposeUiTest.(CalendarViewModel) -> Unit) {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        app.container.config.save(signedInTo(hub))
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Built straight from the application, not through a ViewModelProvider, so the test holds
        // the very instance the body draws.
        val cvm = CalendarViewModel(app)
        runAndroidComposeUiTest<ComponentActivity> {
            setContent { TurmaTheme { CalendarBody(cvm, wide = true) } }
            // The week view is chosen before every test, as the tests' checks assume it.
            onNodeWithText("Week").performClick()
            test(cvm)
        }
    }

    // The hub's answers land on the main looper: its clock is moved on while waiting.
    private fun ComposeUiTest.waitFor(text: String, gone: Boolean = false) = waitUntil(timeoutMillis = 10_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Matches by substring, so a title inside longer text counts. With gone set, the wait ends
        // once no node holds the text.
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() != gone
    }

    /**
     * Finds a text field by the text it currently shows, its label when empty, and replaces its
     * whole content, so an empty string clears it.
     */
    private fun ComposeUiTest.type(field: String, text: String) =
        onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    /** Closes the sheet of the event opened last, if any, and opens [event]'s. */
    private fun ComposeUiTest.open(event: String) {
        // A sheet left open is closed first so the click below reaches the grid.
        if (onAllNodes(hasText("Close")).fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Close").performClick()
        // Takes the first match, as a repeating event can show on more than one day.
        onAllNodes(hasText(event)).onFirst().performClick()
    }

    @Test
    fun theWeekShowsItsEventsAndHolidaysMovesOnAndBackAndZooms() = calendar { cvm ->
        waitFor("Planning")
        // Each title, a holiday, and the offline notice for a host must all show in the first
        // week.
        listOf("Founders' Day", "Standup", "Customer call", "Budget review", "laptop-ana is offline").forEach { waitFor(it) }
        // The private appointment stays hidden while its host shows no private events.
        assertEquals(0, onAllNodes(hasText("Dentist")).fetchSemanticsNodes().size)
        onNodeWithContentDescription("Next").performClick()
        // Planning belongs to this week only; Standup also shows in the next one.
        waitFor("Planning", gone = true)
        waitFor("Standup")
        // A swipe right on the grid moves back a week, as Previous does, and a swipe left moves
        // on, as Next does.
        onNodeWithTag("cal-grid").performTouchInput { swipeRight() }
        waitFor("Planning")
        onNodeWithTag("cal-grid").performTouchInput { swipeLeft() }
        waitFor("Planning", gone = true)
        onNodeWithContentDescription("Previous").performClick()
        waitFor("Founders' Day")
        // The zoom before the pinch is kept to compare with the zoom after it.
        val hours = cvm.zoom.value
        onNodeWithTag("cal-grid").performTouchInput {
            // Two fingers start 40 px apart, above and below the centre, and spread to 600 px
            // apart vertically.
            pinch(center - Offset(0f, 20f), center - Offset(0f, 300f), center + Offset(0f, 20f), center + Offset(0f, 300f))
        }
        waitForIdle()
        assertNotEquals(hours, cvm.zoom.value)
    }

    @Test
    fun anEventIsCreatedThenOneOccurrenceAndTheWholeRepeatAreEditedAndAnEventDeleted() = calendar { cvm ->
        waitFor("Planning")
        onNodeWithContentDescription("New event").performClick()
        type("Title", "Design sync")
        // Entries are split at the semicolon; the quoted name keeps its comma, and each becomes an
        // email with an optional name, as the asserts below check.
        type("Required attendees", "\"Costa, Rui\" <rui@acme.example>; lia@acme.example")
        onNodeWithText("Online meeting").performClick()
        type("Join link", "https://meet.example/j/9")
        onNodeWithText("Save").performClick()
        // The Join link field going away shows the save closed the editor.
        waitFor("Join link", gone = true)
        waitFor("Design sync")
        val created = synchronized(hub.state) { calendars.events.first { it.str("subject") == "Design sync" } }
        assertEquals(listOf("rui@acme.example", "lia@acme.example"), created["attendees"]!!.jsonArray.map { it.jsonObject.str("email") })
        assertEquals("Costa, Rui", created["attendees"]!!.jsonArray[0].jsonObject.str("name"))
        assertEquals("https://meet.example/j/9", created.str("joinUrl"))

        open("Standup")
        onNodeWithText("Edit").performClick()
        // This event edits one occurrence only, which the hub stores as the single exception to
        // the series.
        onNodeWithText("This event").performClick()
        type("Title", "Standup, moved")
        onNodeWithText("Save").performClick()
        waitFor("Standup, moved")
        assertEquals(1, synchronized(hub.state) { calendars.exceptions.size })

        open("Standup")
        onNodeWithText("Edit").performClick()
        // All events edits the series itself, while the occurrence changed before keeps its own
        // title.
        onNodeWithText("All events").performClick()
        type("Title", "Daily standup")
        onNodeWithText("Save").performClick()
        waitFor("Daily standup")
        assertEquals("Daily standup", synchronized(hub.state) { calendars.seriesOf("tev-standup")!!.str("subject") })
        waitFor("Standup, moved")

        open("Budget review")
        onNodeWithText("Delete").performClick()
        // The last Delete on screen is the confirmation's, after the sheet's own Delete.
        onAllNodes(hasText("Delete")).onLast().performClick()
        waitFor("Budget review", gone = true)
        // seriesOf gives null once the event is gone from the hub.
        assertEquals(null, synchronized(hub.state) { calendars.seriesOf("tev-budget") })

        // The header's org filter, changed once the grid is drawn, picks the next new event's org.
        cvm.container.org.set(setOf("acme"))
        // Lets the filter change reach the view model before the editor opens.
        waitForIdle()
        onNodeWithContentDescription("New event").performClick()
        // The new draft's orgs are taken from the filter as it stands when the editor opens.
        assertEquals(setOf("acme"), cvm.editor.value!!.draft.orgs)
    }

    @Test
    fun aMalformedAttendeeIsRefusedInTheEditorAndAStaleEditShowsTheConflict() = calendar {
        waitFor("Budget review")
        open("Budget review")
        onNodeWithText("Edit").performClick()
        // The address rui@acme is refused in the editor with its own message; the field is then
        // emptied so the next save gets past it.
        type("Optional attendees", "Rui <rui@acme>")
        onNodeWithText("Save").performClick()
        waitFor("rui@acme is not an email address.")
        type("Optional attendees", "")
        // Someone else saves the event meanwhile.
        synchronized(hub.state) {
            val i = calendars.events.indexOfFirst { it.str("id") == "tev-budget" }
            // The stored event is replaced behind the editor's back, so the copy the editor opened
            // is now out of date.
            calendars.events[i] = calendars.turmaEvent("tev-budget", calendars.events[i], 4)
        }
        type("Title", "Budget review, final")
        onNodeWithText("Save").performClick()
        // The save is refused with the conflict message, and the hub keeps the old title.
        waitFor("Saving the event failed — the event was changed elsewhere since it was opened")
        assertEquals("Budget review", synchronized(hub.state) { calendars.seriesOf("tev-budget")!!.str("subject") })
    }

    @Test
    fun aCaptureIsLinkedToAnEventAndAHostShowsItsPrivateEvents() = calendar {
        waitFor("Hallway chat")
        open("Hallway chat")
        // The capture's sheet offers events as Planning · followed by more text; the first is
        // picked, then linked.
        onAllNodes(hasText("Planning · ", substring = true)).onFirst().performClick()
        onNodeWithText("Link").performClick()
        // The link is stored on the capture, which the hub keys by site and capture id.
        waitUntil(timeoutMillis = 10_000) { synchronized(hub.state) { calendars.captures.getValue("acme" to "m-hallway").str("calendarEventId") } == "ol-planning" }
        onNodeWithText("Close").performClick()
        // Once linked, the capture is expected to leave the grid.
        waitFor("Hallway chat", gone = true)
        open("Planning")
        // The event's sheet then lists the linked capture under its own heading.
        waitFor("CAPTURE: HALLWAY CHAT")

        onNodeWithText("Hosts").performClick()
        // Turning on private events for build-01 reveals the appointment the first test found
        // hidden.
        onNodeWithTag("cal-private-acme:build-01").performClick()
        waitFor("Dentist")
        // The choice is saved on the host's entry in the hub's calendar hosts.
        assertEquals("true", synchronized(hub.state) { calendars.hosts.first { it.str("host") == "acme:build-01" }.str("showPrivate") })
    }
}
