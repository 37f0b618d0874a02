package work.turma.app.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import work.turma.app.data.Config
import work.turma.app.signedInTo
import work.turma.hub.StandInHub
import work.turma.hub.str

@RunWith(RobolectricTestRunner::class)
@RoboConfig(application = Application::class)
class FleetPollerTest {
    @Test
    fun aNudgeReadsAtOnceAndAFailedReadKeepsTheFleet() = runBlocking {
        val hub = StandInHub().start()
        val config = Config(ApplicationProvider.getApplicationContext())
        config.save(signedInTo(hub))
        val scope = CoroutineScope(Dispatchers.IO)
        // A period far longer than the test: every read after the first is a nudge's.
        val fleet = FleetPoller(HubClient(config), config, scope, periodMs = 600_000L)
        fleet.start()
        withTimeout(10_000) { fleet.state.first { it.agents.size == 3 } }
        // The host is removed under the hub state's lock, as every other edit of that state in
        // these tests is.
        synchronized(hub.state) { hub.state.hosts.removeIf { it.str("key") == "acme:laptop-ana" } }
        fleet.nudge()
        withTimeout(10_000) { fleet.state.first { it.agents.size == 2 } }
        // The hub ends the session: the next read is refused, and the fleet stays with the hub's reason.
        hub.state.signOut("hub_session=${config.current.sessionToken}")
        fleet.nudge()
        val failed = withTimeout(10_000) { fleet.state.first { it.error != null } }
        assertEquals("not signed in", failed.error)
        // The error comes with the agents of the last good read: the two hosts left after the
        // removal above.
        assertEquals(listOf("build-01", "gpu-02"), failed.agents.map { it.device })
        scope.cancel()
        hub.shutdown()
    }
}
