package work.turma.app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.IntSize
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.turma.app.MainActivity
import work.turma.app.configureApp
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str
import work.turma.hub.with

/** The chat with one session against the stand-in hub, opened from the dashboard. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * Each test instance starts its own hub, and stop shuts it after the test.
     */
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    /**
     * Finds a session of build-01 by id under the hub's lock; first throws when the host or
     * session is missing, which fails the test.
     */
    private fun session(id: String): JsonObject =
        synchronized(hub.state) { hub.state.hosts.first { it.str("key") == BUILD }.list("sessions").first { it.jsonObject.str("id") == id }.jsonObject }

    /**
     * A substring wait with no looper idling, unlike the waits of the board and calendar tests.
     */
    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the session labelled [label] from the dashboard. */
    private fun chat(label: String, test: ComposeUiTest.() -> Unit) {
        configureApp(hub)
        runAndroidComposeUiTest<MainActivity> {
            await(label)
            // The session may sit below the fold of the dashboard, so it is scrolled into view
            // before the click.
            onNodeWithText(label).performScrollTo().performClick()
            test()
        }
    }

    @Test
    fun showsTheLiveTranscriptTakesInputAndInterrupts() = chat("Rate limits") {
        await("The limiter is in place")
        onNodeWithTag("chatTitle").assertExists()
        // The live marker shows once the chat's socket to the session is open.
        await("● live")
        onNodeWithText("⚙ Bash").assertExists()
        onNodeWithText("✻ 1 thought").assertExists()

        // A turn from the live socket shows its status and text; Stop interrupts it.
        hub.state.chats.send(KEY, Json.parseToJsonElement(
            """{"type":"turn","text":"Writing the docs","status":{"verb":"Writing","elapsed":"12s"}}""").jsonObject)
        // The status shows as the verb with an ellipsis, then the elapsed time from the turn's
        // status object.
        await("✻ Writing… · 12s")
        onNodeWithTag("chatLiveText").assertExists()
        onNodeWithContentDescription("Stop").performClick()
        // The hub records the interrupt under the session's key; the Writing status is then
        // expected to go away.
        waitUntil(timeoutMillis = 10_000) { synchronized(hub.state.chats) { KEY in hub.state.chats.interrupts } }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("✻ Writing", substring = true)).fetchSemanticsNodes().isEmpty() }

        onNodeWithTag("chatInput").performTextInput("Also log refusals")
        onNodeWithContentDescription("Send").performClick()
        await("Also log refusals")
        // The sent text must arrive as the one block of the transcript's last row on the hub.
        assertEquals("Also log refusals", hub.state.chats.transcript(KEY).last().list("blocks").single().jsonObject.str("text"))
    }

    @Test
    fun keepsToTheEndOnlyWhileScrolledThere() {
        // Appends an assistant text row; the text is placed into the JSON unescaped, so it must
        // hold no quotes.
        fun note(text: String) = hub.state.chats.append(KEY, "assistant", listOf(Json.parseToJsonElement("""{"t": "text", "text": "$text"}""").jsonObject))
        // assertIsDisplayed throws when the node is missing or off screen, and runCatching turns
        // that into true or false for waitUntil.
        fun ComposeUiTest.shown(text: String) = runCatching { onNodeWithText(text).assertIsDisplayed() }.isSuccess
        // Forty rows are more than this screen shows, so the first and the last cannot be visible
        // together.
        repeat(40) { note("Note $it") }
        chat("Rate limits") {
            // The chat opens at the end, showing the last row.
            waitUntil(timeoutMillis = 15_000) { shown("Note 39") }
            // Scrolled up to the top, a new row leaves the view where it is.
            repeat(8) { onNodeWithTag("chatTranscript").performTouchInput { swipeDown() } }
            waitUntil(timeoutMillis = 5_000) { shown("Note 0") }
            note("Away")
            // This wait is expected to time out; runCatching absorbs that so the check below runs.
            runCatching { waitUntil(timeoutMillis = 3_000) { shown("Away") } }
            // The top row still showing proves the new row did not pull the view down.
            onNodeWithText("Note 0").assertIsDisplayed()
            // Back at the end, the view follows new rows again.
            repeat(8) { onNodeWithTag("chatTranscript").performTouchInput { swipeUp() } }
            // Back at the end, the row added while away shows.
            waitUntil(timeoutMillis = 5_000) { shown("Away") }
            note("Back")
            waitUntil(timeoutMillis = 15_000) { shown("Back") }
        }
    }

    @Test
    fun setsModelModeAndVerbosityAndKills() {
        // The host is given a list of two available models, which the chat offers as choices.
        hub.state.updateHost(BUILD) { h ->
            h.with("models" to Json.parseToJsonElement("""{"available":["claude-opus-4-1","claude-sonnet-4-20250514"]}"""))
        }
        chat("Rate limits") {
            await("The limiter is in place")
            onNodeWithContentDescription("Chat settings").performClick()
            // Show thoughts reveals the thinking text; Hide thoughts then removes it and the
            // thought count.
            onNodeWithText("Show thoughts").performClick()
            await("The limiter belongs in the middleware chain")
            onNodeWithContentDescription("Chat settings").performClick()
            onNodeWithText("Hide thoughts").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("thought", substring = true)).fetchSemanticsNodes().isEmpty() }

            // The current model is clicked to open its choices, then the other one is picked; the
            // hub's session must then name it.
            onNodeWithText("claude-sonnet-4-20250514").performClick()
            onNodeWithText("claude-opus-4-1").performClick()
            waitUntil(timeoutMillis = 10_000) { session("s-101").str("model") == "claude-opus-4-1" }
            // Ask is the current permission mode; choosing Plan must set plan on the session.
            onNodeWithText("Ask").performClick()
            onNodeWithText("Plan").performClick()
            waitUntil(timeoutMillis = 10_000) { session("s-101").str("permissionMode") == "plan" }

            onNodeWithContentDescription("Kill session").performClick()
            // Killing marks the session stopped on the hub.
            waitUntil(timeoutMillis = 10_000) { session("s-101").str("status") == "stopped" }
            // Killing leaves the chat for the dashboard.
            await("HOSTS ONLINE")
        }
    }

    @Test
    fun answersTheQuestionAndThePanePromptAndShowsDictationMissing() {
        // Gives s-102 a question with two options, one of them described, and a pane prompt with
        // numbered options.
        hub.state.updateSession(BUILD, "s-102") { s ->
            s.with("session" to Json.parseToJsonElement("""{"question": "Keep the old redirect?", "questionHeader": "Redirect",
                "questionOptionsRich": [{"label": "Keep it"}, {"label": "Drop it", "description": "signed-out users land on /login"}],
                "panePrompt": {"id": "d-1", "prompt": "Allow edit of routes.go?", "options": [{"number": 1, "label": "Yes"}, {"number": 2, "label": "No"}]}}"""))
        }
        chat("fix/login-redirect") {
            // The described option shows its description, which means the question is drawn.
            await("signed-out users land on /login")
            onNodeWithText("Drop it").performClick()
            // The chosen label must reach the session's transcript, and the question must be
            // cleared on the hub.
            waitUntil(timeoutMillis = 10_000) { hub.state.chats.transcript("$BUILD/s-102").any { "Drop it" in it.toString() } }
            assertEquals("", (session("s-102")["session"] as JsonObject).str("question"))

            // Pane options show as number, dot and label. Choosing one must remove the prompt from
            // the hub and then from the screen.
            onNodeWithText("2. No").performClick()
            waitUntil(timeoutMillis = 10_000) { (session("s-102")["session"] as JsonObject)["panePrompt"] == null }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Allow edit", substring = true)).fetchSemanticsNodes().isEmpty() }

            // Robolectric has no speech recogniser: the mic says so and does nothing.
            onNodeWithContentDescription("Dictation unavailable").assertIsNotEnabled()
        }
    }

    @Test
    fun drawsImagesSentAsDataUris() {
        // Three images come as data URIs: a base64 PNG, a plain SVG, and an SVG that declares an
        // entity in a DOCTYPE.
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mP4z8CAFTEMLQkAKP8/wc53yE8AAAAASUVORK5CYII="
        val svg = "data:image/svg+xml,<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'><rect width='40' height='20'/></svg>"
        hub.state.chats.append(KEY, "user", listOf(Json.parseToJsonElement("""{"t": "tool_result", "toolUseId": "tu-9", "text": "charts",
            "files": [{"name": "load.png", "kind": "image", "src": "$png"}, {"name": "load.svg", "kind": "image", "src": "$svg"},
            {"name": "bad.svg", "kind": "image", "src": "data:image/svg+xml,<!DOCTYPE svg [<!ENTITY x 'y'>]><svg>&x;</svg>"}]}""").jsonObject))
        chat("Rate limits") {
            await("charts")
            // Once drawn, each image takes its own size (mdpi: a pixel a dp).
            for ((name, size) in listOf("load.png" to IntSize(8, 8), "load.svg" to IntSize(40, 20))) {
                // The node size is polled, as each image takes its size only once drawn.
                waitUntil(timeoutMillis = 10_000) { onNodeWithContentDescription(name).fetchSemanticsNode().size == size }
            }
            // One the guard refuses draws nothing, and the chat goes on.
            onNodeWithContentDescription("bad.svg").assertExists()
            onNodeWithText("⚙ Bash").assertExists()
        }
    }

    /**
     * BUILD is the host key; KEY joins it with s-101, the form the hub's chat state uses to name a
     * session.
     */
    private companion object {
        const val BUILD = "acme:build-01"
        const val KEY = "$BUILD/s-101"
    }
}
