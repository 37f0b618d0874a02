package work.turma.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import work.turma.hub.StandInHub

/**
 * The start command (README): the stand-in hub, then MainActivity under Robolectric with the
 * hub-URL setting pointed at it and the account configured as after a sign-in; prints the texts of
 * the screen it shows and writes a PNG of it to target/start.png. `mvn -B test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun start() {
        configureApp(hub)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("build-01", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            val roots = compose.onAllNodes(isRoot())
            println("---- the screen shows ----")
            roots.fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { printTexts(it) }
            val png = File("target/start.png").apply { parentFile.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- written to ${png.absolutePath} ----")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}

/** Points the running app at [hub] as that user. */
fun configureApp(hub: StandInHub) =
    ApplicationProvider.getApplicationContext<TurmaApplication>().container.config.save(signedInTo(hub))
