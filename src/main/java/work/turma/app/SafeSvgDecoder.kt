package work.turma.app

import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.fetch.SourceResult
import coil.request.Options
import okio.BufferedSource
import work.turma.app.core.SVG_PROLOG_MAX
import work.turma.app.core.SvgVerdict
import work.turma.app.core.blankSoFar
import work.turma.app.core.opensMarkup
import work.turma.app.core.svgVerdict
import work.turma.app.core.svgZeroArea

/**
 * The only way an SVG reaches the renderer. The head of the source, up to [SVG_PROLOG_MAX] bytes, is
 * sniffed with [svgVerdict]: NOT_SVG is left to the other decoders, UNSAFE is refused (the request
 * fails), SAFE goes to [SizedSvgDecoder].
 */
class SafeSvgDecoder private constructor() {
    class Factory : Decoder.Factory {
        override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
            val declared = result.mimeType.orEmpty().substringBefore(';').trim().lowercase() == "image/svg+xml"
            val source = result.source.source()
            // A first look spares reading the whole prolog of a bitmap: an undeclared head that is
            // neither markup nor blank so far (a PNG, say) is not SVG.
            val first = source.head(FIRST_LOOK)
            if (!declared && !opensMarkup(first) && !blankSoFar(first)) return null
            val head = source.head(SVG_PROLOG_MAX.toLong())
            return when (svgVerdict(head, declared)) {
                SvgVerdict.NOT_SVG -> null
                SvgVerdict.UNSAFE -> Decoder { throw IllegalStateException("refused an unsafe SVG") }
                SvgVerdict.SAFE -> SizedSvgDecoder(result.source, options, svgZeroArea(head))
            }
        }
    }

    private companion object {
        const val FIRST_LOOK = 512L

        /** Up to [max] bytes from the start of the source, without consuming them. */
        fun BufferedSource.head(max: Long): ByteArray {
            request(max)
            return peek().readByteArray(minOf(max, buffer.size))
        }
    }
}
