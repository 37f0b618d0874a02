/*
 * Checks that one HubClient follows its Config between calls. After each save, the next call goes
 * to the saved hub URL and sends that settings' token as the hub_session cookie, with no new
 * client built. Two MockWebServers stand in for two hubs, each queued with its answers in order,
 * and takeRequest reads back what each one received.
 */
package work.turma.app.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import work.turma.app.data.Config

@RunWith(RobolectricTestRunner::class)
@RoboConfig(application = Application::class)
class HubClientTest {
    @Test
    fun callsGoToTheConfiguredHubWithTheSessionCookie() {
        val config = Config(ApplicationProvider.getApplicationContext())
        val client = HubClient(config)
        val first = MockWebServer().apply { enqueue(MockResponse().setBody("""{"name":"Ana"}""")) }
        // The second server also queues an empty answer, which the logout call below consumes.
        val second = MockWebServer().apply { enqueue(MockResponse().setBody("""{"name":"Bea"}""")); enqueue(MockResponse()) }
        // Settings must be marked configured and name a hub URL; each server's root URL serves as
        // the base.
        config.save(Config.Settings(configured = true, hubUrl = first.url("/").toString(), sessionToken = "t1"))
        assertEquals("Ana", runBlocking { client.api.me() }.name)
        assertEquals("hub_session=t1", first.takeRequest().getHeader("Cookie"))
        // Another hub and account: the next call goes there, with that account's cookie.
        config.save(Config.Settings(configured = true, hubUrl = second.url("/").toString(), sessionToken = "t2"))
        assertEquals("Bea", runBlocking { client.api.me() }.name)
        assertEquals("hub_session=t2", second.takeRequest().getHeader("Cookie"))
        // A call naming its own session keeps it.
        runBlocking { client.api.logout("hub_session=old") }
        // The cookie passed to logout replaces the current token t2, not joins it.
        assertEquals("hub_session=old", second.takeRequest().getHeader("Cookie"))
        first.shutdown()
        second.shutdown()
    }
}
