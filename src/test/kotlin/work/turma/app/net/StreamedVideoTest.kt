package work.turma.app.net

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import work.turma.app.TurmaApplication
import work.turma.app.configureApp
import work.turma.app.model.SendFile
import work.turma.hub.StandInHub

/** A video a tool sent, handed over by the host through the stand-in hub and kept in the cache. */
@RunWith(RobolectricTestRunner::class)
class StreamedVideoTest {
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun waitsForTheHandOverDownloadsOnceAndRefusesBadRefs() = runBlocking {
        configureApp(hub)
        val container = (RuntimeEnvironment.getApplication() as TurmaApplication).container
        val cache = File(RuntimeEnvironment.getApplication().cacheDir, "video-test")
        // A 32-character hex ref; the expected file name below shows it is used as it stands in
        // the cache name.
        val ref = "0123456789abcdef0123456789abcdef"
        // 2048 bytes counting up and wrapping at 256, so a truncated or reordered download would
        // not compare equal.
        val bytes = ByteArray(2048) { it.toByte() }
        synchronized(hub.state.chats) { hub.state.chats.files[ref] = bytes }
        val clip = SendFile(name = "Clip.MOV", kind = "video", stream = true, ref = ref, size = bytes.size.toLong())

        val file = fetchStreamedVideo(container, "acme:build-01", "s-101", clip, cache).getOrThrow()
        // The clip's name Clip.MOV gives the cached file a .mov ending after stream- and the ref.
        assertEquals("stream-$ref.mov", file.name)
        assertArrayEquals(bytes, file.readBytes())
        // A replay plays the cached copy, even once the host no longer has the file.
        synchronized(hub.state.chats) { hub.state.chats.files.clear() }
        // The same File comes back, though the hub no longer has the bytes.
        assertEquals(file, fetchStreamedVideo(container, "acme:build-01", "s-101", clip, cache).getOrThrow())

        val gone = fetchStreamedVideo(container, "acme:build-01", "s-101", clip.copy(ref = "f".repeat(32)), cache)
        assertEquals("the host has no file ${"f".repeat(32)}", gone.exceptionOrNull()?.message)
        // A ref holding ../ is refused with its own message, unlike an unknown ref, which reports
        // what the host lacks.
        val bad = fetchStreamedVideo(container, "acme:build-01", "s-101", clip.copy(ref = "../x"), cache)
        assertEquals("this video has no usable reference", bad.exceptionOrNull()?.message)
    }
}
