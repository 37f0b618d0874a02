/*
 * Checks that DataImage.parse turns a data URI into a lower-cased MIME type and its bytes, and
 * gives null for anything that is not a complete data URI.
 */
package work.turma.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageRulesTest {
    @Test
    fun dataUrisDecodeBase64AndPercentPayloads() {
        val png = DataImage.parse("data:Image/PNG;base64,AAEC")!!
        assertEquals("image/png", png.mimeType)
        assertArrayEquals(byteArrayOf(0, 1, 2), png.bytes)
        // With no type given the result is text/plain, and a payload without ;base64 is only
        // percent-decoded: "%20" becomes a space while "+" stays a plus.
        val text = DataImage.parse("data:,a+b%20c")!!
        assertEquals("text/plain", text.mimeType)
        assertEquals("a+b c", String(text.bytes))
        assertNull(DataImage.parse("http://x/a.png"))
        // A data URI with no comma has no payload, so it gives null just as a non-data scheme
        // does.
        assertNull(DataImage.parse("data:image/png;base64"))
    }
}
