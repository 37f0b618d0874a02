package work.turma.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.turma.app.MainActivity
import work.turma.app.TurmaApplication
import work.turma.app.push.FirebaseTokens
import work.turma.app.push.PushRegistrar
import work.turma.hub.HubState
import work.turma.hub.StandInHub

/** Sign-in, single sign-on and sign-out, from MainActivity to the stand-in hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginTest {
    /**
     * The rule is empty because Robolectric builds the activity inside the test; the rule only
     * finds nodes and waits on them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val hub = StandInHub().start()
    private val app = ApplicationProvider.getApplicationContext<TurmaApplication>()

    @After
    fun stop() {
        // The token source is a shared global, so it is restored for any later test.
        PushRegistrar.tokens = FirebaseTokens
        hub.shutdown()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A field is found by its label combined with a set-text action, so buttons with the same
     * words are not matched. Replacing the text lets the correct password be typed over the wrong
     * one.
     */
    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    /** The header's overflow button: the right-most clickable on the title's line. */
    private fun openHeaderMenu() {
        // The top-most "Dashboard" node is taken as the title, in case the word also appears lower
        // down.
        val title = compose.onAllNodesWithText("Dashboard").fetchSemanticsNodes().minBy { it.boundsInRoot.top }.boundsInRoot
        val clickables = compose.onAllNodes(hasClickAction())
        // Among the clickables whose vertical centre lies within the title's top and bottom, the
        // one with the largest right edge is clicked.
        clickables[clickables.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.center.y in title.top..title.bottom }
            .maxBy { it.value.boundsInRoot.right }.index].performClick()
    }

    // One activity for the whole round: Robolectric's main looper does not carry coroutines well from one
    // test method to the next.
    @Test
    fun signInRefusedThenAcceptedSignOutWithPushUnregisterThenSingleSignOn() {
        // The host's part of push: there is no Firebase project here to mint a token.
        PushRegistrar.tokens = object : PushRegistrar.TokenSource {
            override fun ready(context: Context) = true
            override suspend fun current() = "token-1"
            override suspend fun rotate() = "token-1"
        }
        // Registers token-1 on the hub so that sign-out's unregister shows as the removal of this
        // entry.
        synchronized(hub.state) { hub.state.devices["token-1"] = listOf("dismiss") }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            waitForText("Sign in with single sign-on")
            type("Hub URL", hub.url)
            type("Username", HubState.USER)
            type("Password", "guess")
            compose.onNodeWithText("Sign in").performClick()
            waitForText("Incorrect username or password.")
            // The refused attempt leaves the app unconfigured.
            assertFalse(app.container.config.current.configured)

            type("Password", HubState.PASSWORD)
            compose.onNodeWithText("Sign in").performClick()
            waitForText("build-01")
            val token = app.container.config.current.sessionToken
            // The saved token must be one the hub accepts as a hub_session cookie.
            assertTrue(hub.state.signedIn("hub_session=$token"))
            assertEquals(hub.url, app.container.config.current.baseUrl)

            openHeaderMenu()
            waitForText("Signed in as ${HubState.NAME}")
            compose.onNodeWithText("Sign out").performClick()
            waitForText("Sign in with single sign-on")
            assertNull(synchronized(hub.state) { hub.state.devices["token-1"] })
            assertFalse(hub.state.signedIn("hub_session=$token"))
            assertFalse(app.container.config.current.configured)

            type("Hub URL", hub.url)
            compose.onNodeWithText("Sign in with single sign-on").performClick()
            // Single sign-on hands off to another activity; the test waits until Robolectric
            // records that start.
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
            // The browser's part: open the hub's sign-in page, which sends it back to the app.
            val page = shadowOf(app).nextStartedActivity.data.toString()
            // Redirects are not followed, so the Location header, which holds the link back into
            // the app, can be read.
            val back = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
            // Delivers that link to the running activity as a view intent, as a browser would.
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            waitForText("build-01")
            assertTrue(hub.state.signedIn("hub_session=${app.container.config.current.sessionToken}"))
        }
    }
}
