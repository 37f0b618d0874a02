/*
 * Passes sources to Coil's BitmapFactoryDecoder only when their declared MIME type, with
 * parameters removed and case folded, is an image type other than SVG.
 */
package work.turma.app

import coil.ImageLoader
import coil.decode.BitmapFactoryDecoder
import coil.decode.Decoder
import coil.fetch.SourceResult
import coil.request.Options

class DeclaredBitmapDecoder private constructor() {
    class Factory : Decoder.Factory {
        private val bitmaps = BitmapFactoryDecoder.Factory()

        override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
            val mediaType = result.mimeType.orEmpty()
                .substringBefore(';')
                .trim()
                .lowercase()
            // "Image/PNG; q=1" becomes "image/png" and is accepted. A missing MIME type becomes
            // "", so this factory declines it.
            if (!mediaType.startsWith("image/") || mediaType == "image/svg+xml") return null
            return bitmaps.create(result, options, imageLoader)
        }

        /**
         * Every instance counts as equal, because each one only wraps a new default
         * BitmapFactoryDecoder factory.
         */
        override fun equals(other: Any?): Boolean = other is Factory

        override fun hashCode(): Int = javaClass.hashCode()
    }
}
