package work.turma.app.vm

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import work.turma.app.TurmaApplication
import work.turma.app.configureApp
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem
import work.turma.app.model.MeetingReview
import work.turma.hub.StandInHub

/** The rules under the Meetings tab's verbs, through [MeetingsViewModel] against the stand-in hub. */
@RunWith(RobolectricTestRunner::class)
class MeetingsViewModelTest {
    private val hub = StandInHub().start()
    private val app = RuntimeEnvironment.getApplication() as TurmaApplication
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        scope.cancel()
        hub.shutdown()
    }

    private fun finish(job: Job?) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job == null || job.isCompleted) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun savesReviewsAndTranscriptsKeepToTheHubsAnswer() {
        configureApp(hub)
        val vm = MeetingsViewModel(app)
        val messages = mutableListOf<String>()
        scope.launch { vm.messages.collect { messages += it } }

        // A refused save says why and arms no "saved" mark; a good one stores the answer and puts
        // the days off in the fleet at once.
        finish(vm.saveSchedule("acme", buildJsonObject { put("time", "9:30") }))
        assertEquals(listOf("✗ Saving the schedule failed — the time must read HH:MM"), messages)
        assertFalse("acme\u0000schedule" in vm.saved.value)
        finish(vm.saveHolidays("acme", JsonObject(mapOf("countries" to JsonArray(listOf(JsonPrimitive("DE")))))))
        assertTrue("acme\u0000holidays" in vm.saved.value)
        assertEquals(listOf("DE"), app.container.fleet.state.value.answer.holidaySettings["acme"]?.countries)

        // A logged decision is no longer reviewable: rejecting it sends nothing.
        val standup = Meeting(meetingId = "m-standup")
        val logged = MeetingItem(id = "i-3", kind = "decision", review = MeetingReview(state = "logged"))
        finish(vm.review("acme", standup, logged, "reject"))
        assertEquals(null, synchronized(hub.state) { hub.state.meetings.meetings.getValue("acme")[0] }["items"]
            .let { (it as JsonArray)[2] as JsonObject }["review"])

        // A transcript the hub keeps none of is a verdict: it is not asked for again.
        finish(vm.loadTranscript("acme", "m-design"))
        val missing = vm.transcripts.value["acme\u0000m-design"] as MeetingsViewModel.TranscriptState.Failed
        assertTrue(missing.missing)
        assertNull(vm.loadTranscript("acme", "m-design"))
    }
}
