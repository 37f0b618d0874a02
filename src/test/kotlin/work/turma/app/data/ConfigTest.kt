/*
 * Checks that Config keeps Settings across new instances on the same application context, tidies
 * the hub URL, and that clear resets both the live state and the stored copy.
 */
package work.turma.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig

@RunWith(RobolectricTestRunner::class)
@RoboConfig(application = Application::class)
class ConfigTest {
    @Test
    fun settingsOutliveARestartUntilCleared() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val config = Config(app)
        config.save(Config.Settings(configured = true, hubUrl = "http://127.0.0.1:9/hub//", user = "ana", sessionToken = "t1"))
        // The trailing double slash is reduced to one in baseUrl.
        assertEquals("http://127.0.0.1:9/hub/", config.current.baseUrl)
        // A new Config reads what the last one stored, as the app does after a restart.
        assertEquals(config.current, Config(app).current)
        config.clear()
        // After clear, both the in-memory state and a freshly made Config hold default Settings.
        assertEquals(Config.Settings(), config.state.value)
        assertEquals(Config.Settings(), Config(app).current)
    }
}
