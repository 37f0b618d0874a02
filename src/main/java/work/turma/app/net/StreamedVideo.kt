package work.turma.app.net

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import work.turma.app.AppContainer
import work.turma.app.model.SendFile

private const val STREAM_POLL_MS = 1_500L
private const val STREAM_WAIT_MS = 5 * 60 * 1000L
private const val CACHE_KEEP_MS = 24L * 60 * 60 * 1000
private val REF_RE = Regex("[0-9a-f]{32}")

/**
 * Fetches a video the host hands over through the hub. Asks the hub for the
 * transfer state and polls it until "ready", then downloads the file into the
 * cache directory.
 *
 * Returns the local copy. It stays cached for 24h, so replays don't download it
 * again. Suspends until the hub reports ready, up to [STREAM_WAIT_MS].
 */
suspend fun fetchStreamedVideo(
    container: AppContainer,
    host: String,
    sessionId: String,
    f: SendFile,
    cacheDir: File,
): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
        // The ref goes unescaped into both the cache file name and the URL path, so only 32
        // lowercase hex digits are accepted.
        if (!f.ref.matches(REF_RE)) throw IOException("this video has no usable reference")

        // Extension from the name, lowercased, 1–5 letters or digits, else "mp4". Example:
        // "Clip.MOV" gives "mov", "notes" gives "mp4".
        val ext = f.name.substringAfterLast('.', "mp4").lowercase()
            .takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "mp4"
        val dir = File(cacheDir, "sendfile-video")
        dir.mkdirs()
        val out = File(dir, "stream-${f.ref}.$ext")

        // Same ref ⇒ same bytes: a replay just plays what's cached.
        val cutoff = System.currentTimeMillis() - CACHE_KEEP_MS
        // Sweeps stream files older than 24h, leftover ".part" files included.
        dir.listFiles()?.forEach {
            if (it.name.startsWith("stream-") && it != out && it.lastModified() < cutoff) {
                it.delete()
            }
        }
        // A cached copy counts only when its length matches a known positive size. Size 0 always
        // downloads again.
        if (out.isFile && f.size > 0 && out.length() == f.size) return@runCatching out

        // 1. Start (or join) the transfer and wait for the host to hand it over.
        val deadline = System.currentTimeMillis() + STREAM_WAIT_MS
        while (true) {
            val status = container.client.api.sendFileStatus(host, sessionId, f.ref, size = f.size.takeIf { it > 0 })
            // Any state other than "ready" or "error" keeps polling.
            when (status.state) {
                "ready" -> break
                "error" -> throw IOException(status.error.ifBlank { "the host could not send it" })
            }
            // Checked after the status call, so a last-moment "ready" still counts.
            if (System.currentTimeMillis() > deadline) {
                throw IOException("the host didn't send the video in time")
            }
            delay(STREAM_POLL_MS)
        }

        // 2. Download into a ".part" file and rename it once complete, so only a
        //    finished download becomes the cached copy.
        val base = container.config.current.baseUrl
        // baseUrl must end with '/'.
        val url = "${base}api/agents/${enc(host)}/sessions/${enc(sessionId)}/sendfile/${f.ref}"
        val tmp = File(dir, out.name + ".part")
        container.client.http.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) throw IOException("the hub answered HTTP ${res.code}")
            val body = res.body ?: throw IOException("the hub sent no video")
            tmp.outputStream().use { body.byteStream().copyTo(it) }
        }
        if (!tmp.renameTo(out)) throw IOException("could not save the video")
        out
    }
}

// URL-encodes a path segment, with spaces as %20 rather than '+'.
@Throws(UnsupportedEncodingException::class)
private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
