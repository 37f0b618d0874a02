package work.turma.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Application

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h3000dp")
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
    @Test fun d_clickThenField() { setup(); runAndroidComposeUiTest<ComponentActivity> {
        setContent {
            var open by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
            androidx.compose.material3.TextButton({ open = true }) { Text("Open") }
            if (open) AlertDialog({}, confirmButton = { Text("Spawn") }, text = { OutlinedTextField("", {}, label = { Text("Prompt") }) })
        }
        onNodeWithText("Open").performClick()
        onNodeWithText("Spawn").assertExists()
    } }
    @Test fun c_plainDialog() { setup(); runAndroidComposeUiTest<ComponentActivity> {
        setContent { AlertDialog({}, confirmButton = { Text("Spawn") }, text = { Text("Prompt") }) }
        onNodeWithText("Spawn").assertExists()
    } }
}
