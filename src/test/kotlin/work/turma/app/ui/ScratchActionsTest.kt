package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Application

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScratchActionsTest {
    private fun setup() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
    @Test fun z_spawnDialog() { setup(); runAndroidComposeUiTest<ComponentActivity> {
        setContent { work.turma.app.ui.theme.TurmaTheme { SpawnDialog("h", "r", false, null, null, null, false, emptyList(), {}, {}, {}, { _, _, _, _, _, _, _, _ -> }) } }
        onNodeWithText("Spawn").assertExists()
    } }
    @Test fun b_plainFieldDialog() { setup(); runAndroidComposeUiTest<ComponentActivity> {
        setContent { work.turma.app.ui.theme.TurmaTheme { AlertDialog({}, confirmButton = { Text("Spawn") }, text = { OutlinedTextField("", {}, label = { Text("Prompt") }) }) } }
        onNodeWithText("Spawn").assertExists()
    } }
    @Test fun c_plainDialog() { setup(); runAndroidComposeUiTest<ComponentActivity> {
        setContent { AlertDialog({}, confirmButton = { Text("Spawn") }, text = { Text("Prompt") }) }
        onNodeWithText("Spawn").assertExists()
    } }
}
