package work.turma.app.net

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.turma.app.TurmaApplication
import work.turma.app.core.AvailableUpdate
import work.turma.app.signedInTo
import work.turma.app.ui.OldAppBanner
import work.turma.app.ui.UpdateBanner
import work.turma.hub.StandInHub

/** The update check the app makes at boot, and the dashboard's banners. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Test
    fun aNewerReleaseShowsItsBannerAndABuildTheHubNoLongerServesIsWarned() {
        val hub = StandInHub().start()
        val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
        val updater = app.container.updater
        try {
            // The download URL points into the hub's own server and must come back unchanged in
            // the AvailableUpdate.
            val apk = "${hub.url}app/turma-3.1.0.apk"
            synchronized(hub.state) {
                hub.state.appRelease = JsonObject(mapOf(
                    "version" to JsonPrimitive("3.1.0"), "versionCode" to JsonPrimitive(3010000),
                    "downloadUrl" to JsonPrimitive(apk), "minVersionCode" to JsonPrimitive(3000040),
                ))
            }
            app.container.config.save(signedInTo(hub))
            // runAndroidComposeUiTest launches a plain ComponentActivity, which Robolectric's
            // package manager must list before it can start.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            runAndroidComposeUiTest<ComponentActivity> {
                // Both banners are composed before the check, so they must react to the updater's
                // state changing, not read it once.
                setContent { Column { UpdateBanner(); OldAppBanner() } }
                updater.check()
                // The check completes off the test thread, so tooOld is waited for. available is
                // read only after that, as the test counts on both coming from the same check.
                waitUntil(timeoutMillis = 10_000) { updater.tooOld.value }
                assertEquals(AvailableUpdate("3.1.0", apk), updater.available.value)
                onNodeWithText("Turma 3.1.0 is available", substring = true).assertExists()
                // The minimum code 3000040 is above this build's, so the old-app banner appears
                // and names the app's own version.
                onNodeWithText("This app (3.0.37) is older than the hub supports", substring = true).assertExists()
            }
        } finally {
            hub.shutdown()
        }
    }
}
