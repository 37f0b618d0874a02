package work.turma.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.turma.app.R
import work.turma.app.TurmaApplication
import work.turma.app.signedInTo
import work.turma.hub.StandInHub

/** Push as the host delivers it: through [TurmaMessagingService]. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Builds a data-only message: each pair becomes a string extra of the Bundle the RemoteMessage
     * wraps, so message() with no pairs carries no data at all.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    @Test
    fun aMessageShowsADismissTakesItAwayAndANewTokenIsRegistered() {
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        val service = Robolectric.setupService(TurmaMessagingService::class.java)
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(message())
        // A message with neither title nor body posts no notification.
        assertTrue(shown.allNotifications.isEmpty())
        service.onMessageReceived(message("title" to "web needs you", "body" to "Keep the old redirect?", "tag" to "s-102"))
        service.onMessageReceived(message("title" to "api is done", "tag" to "s-101"))
        // The notification is found by its title, as the test does not rely on the order of the
        // shadow's list.
        val n = shown.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "web needs you" }
        assertEquals("Keep the old redirect?", n.extras.getString(Notification.EXTRA_TEXT))
        // Notifications must use the app's own status-bar icon, checked by its resource id.
        assertEquals(R.drawable.ic_stat_turma, n.smallIcon.resId)
        // Dismissing one tag leaves the others.
        service.onMessageReceived(message("dismiss" to "s-102"))
        // After the dismiss, only the s-101 notification remains.
        assertEquals(listOf("api is done"), shown.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })

        val hub = StandInHub().start()
        try {
            app.container.config.save(signedInTo(hub))
            service.onNewToken("token-1")
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 20 ms for up to ten seconds, reading the hub's devices under its lock.
            // On timeout the loop ends and the assertion below fails on null.
            while (synchronized(hub.state) { hub.state.devices["token-1"] } == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // The token's entry on the hub is expected to be a list holding only dismiss.
            assertEquals(listOf("dismiss"), synchronized(hub.state) { hub.state.devices["token-1"] })
        } finally {
            hub.shutdown()
        }
    }
}
