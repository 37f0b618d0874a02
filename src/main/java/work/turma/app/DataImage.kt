/*
 * Parses data URIs into a media type and raw bytes, and gives those bytes to Coil as an in-memory
 * image. parse splits the text at the first comma and lowercases the media type, using text/plain
 * when it is blank. The payload is Base64-decoded when the metadata contains ;base64, and
 * percent-decoded as UTF-8 otherwise. Fetcher reports the parsed type as the MIME type, so
 * decoders can choose by it.
 */
package work.turma.app

import android.util.Base64
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.SourceResult
import coil.request.Options
import java.net.URLDecoder
import okio.Buffer

class DataImage(
    val mimeType: String,
    val bytes: ByteArray
) {
    companion object {
        /**
         * Returns null instead of throwing: input with no comma or no data: prefix is rejected,
         * and any exception from decoding is caught.
         */
        fun parse(src: String): DataImage? {
            return try {
                val comma = src.indexOf(',')
                if (comma < 0 || !src.startsWith("data:", ignoreCase = true)) return null
                // For "data:image/png;base64,AAAA", metadata is "image/png;base64" and payload is
                // "AAAA".
                val metadata = src.substring(5, comma)
                val payload = src.substring(comma + 1)
                // "data:,hi" has empty metadata, so it becomes text/plain with the bytes of "hi".
                val mediaType = metadata
                    .substringBefore(';')
                    .trim()
                    .lowercase()
                    .ifEmpty { "text/plain" }
                val decoded = if (metadata.contains(";base64", ignoreCase = true)) {
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // Keep literal plus signs, which URLDecoder would otherwise turn into spaces.
                    URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").toByteArray(Charsets.UTF_8)
                }
                DataImage(mediaType, decoded)
            } catch (e: Exception) {
                null
            }
        }
    }

    class Fetcher private constructor(
        private val data: DataImage,
        private val options: Options
    ) : coil.fetch.Fetcher {
        override suspend fun fetch(): FetchResult = SourceResult(
            source = ImageSource(Buffer().write(data.bytes), options.context),
            mimeType = data.mimeType,
            dataSource = DataSource.MEMORY
        )

        class Factory : coil.fetch.Fetcher.Factory<DataImage> {
            override fun create(data: DataImage, options: Options, imageLoader: ImageLoader): coil.fetch.Fetcher = Fetcher(data, options)
        }
    }
}

/*
 * Builds a Coil registry holding the DataImage fetcher and the DeclaredBitmapDecoder and
 * SafeSvgDecoder factories, in that order.
 */
fun turmaImageComponents(): ComponentRegistry = ComponentRegistry.Builder()
    .add(DataImage.Fetcher.Factory())
    .add(DeclaredBitmapDecoder.Factory())
    .add(SafeSvgDecoder.Factory())
    .build()
