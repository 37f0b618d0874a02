/*
 * Drives requests through the app's own image loader under Robolectric and checks its SVG
 * handling. Declared markup is decoded, undeclared markup is sniffed, and entity declarations,
 * non-SVG roots and unsupported encodings are refused. An embedded image still shows when the same
 * SVG is rendered at two sizes, and a served Content-Type wins over the URL's extension. Every
 * load goes through load, which runs the loader on the IO dispatcher while the test thread idles
 * the main looper.
 */
package work.turma.app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.caverock.androidsvg.SVG
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Images through the app's own loader ([TurmaApplication.newImageLoader]). */
@RunWith(RobolectricTestRunner::class)
class ImageLoadingTest {
    private val app = ApplicationProvider.getApplicationContext<TurmaApplication>()
    private val loader = app.newImageLoader()

    /** Coil finishes a request on the main thread: keep its looper turning while waiting. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun load(data: Any): ImageResult {
        val request = ImageRequest.Builder(app).data(data).build()
        val result = GlobalScope.async(Dispatchers.IO) { loader.execute(request) }
        while (!result.isCompleted) {
            // Drains the main looper's queue so the request can finish there, and sleeps 5 ms
            // between checks so the loop does not spin.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // This is reached only after isCompleted was seen, because getCompleted throws on a
        // Deferred that is still running.
        return result.getCompleted()
    }

    /**
     * Passes the markup into the data URI unencoded under the given type, and !! fails the test at
     * once if DataImage.parse gives null.
     */
    private fun svg(text: String, type: String = "image/svg+xml") = DataImage.parse("data:$type,$text")!!

    @Test
    fun guardedSvgIsDecodedSniffedOrRefused() {
        val drawn = load(svg("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'><rect width='40' height='20'/></svg>"))
        // The intrinsic size must equal the root's width and height, 40 by 20.
        assertEquals(40 to 20, (drawn as SuccessResult).drawable.let { it.intrinsicWidth to it.intrinsicHeight })
        // Undeclared markup is sniffed: an svg root after a prolog and a comment is still drawn.
        val sniffed = load(svg("<?xml version='1.0' encoding='utf-8'?>\n<!-- c --> <svg width='8' height='8'/>", "text/plain"))
        assertEquals(8, (sniffed as SuccessResult).drawable.intrinsicWidth)
        // A zero-area root draws nothing rather than failing.
        assertEquals(0, (load(svg("<svg width='0' height='5'/>")) as SuccessResult).drawable.intrinsicWidth)
        // An entity declaration, a declared SVG that isn't one, and an unsupported encoding are refused.
        for (bad in listOf(
            svg("<!DOCTYPE svg [<!ENTITY x 'y'>]><svg>&x;</svg>"),
            svg("<html/>"),
            svg("<?xml version='1.0' encoding='utf-16'?><svg/>", "text/plain"),
        )) {
            // Casting to ErrorResult makes any successful load fail the test, and the full
            // throwable becomes the assertion message.
            val error = (load(bad) as ErrorResult).throwable
            assertTrue(error.toString(), error.message.orEmpty().contains("unsafe SVG"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anSvgDrawnTwiceKeepsItsEmbeddedImage() {
        val red = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"
        val svg = SVG.getFromString("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='4' height='4'>" +
            "<image width='4' height='4' xlink:href='data:image/png;base64,$red'/></svg>")
        // The same parsed SVG is rendered at 4 px and then at 8 px, so the second render must
        // still draw the embedded image.
        for (size in listOf(4, 8)) {
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            SvgRenderGuard.render(svg, bitmap)
            // Pixel (1,1) lies inside the embedded image at both sizes.
            assertEquals("drawn into $size px", Color.RED, bitmap.getPixel(1, 1))
        }
    }

    @Test
    fun servedTypeIsKeptNotGuessedFromTheUrl() {
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT)
        val server = MockWebServer()
        // The bytes are served as text/plain from a path ending in .svg.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody(Buffer().write(png)))
        server.start()
        try {
            // Taken for an SVG by its name, these bytes would be refused; served as text, they are sniffed.
            val result = load(server.url("/pic.svg").toString())
            // Passing means the loader used the served type and did not treat the body as an SVG.
            assertTrue(result.toString(), result is SuccessResult)
        } finally {
            server.shutdown()
        }
    }
}
