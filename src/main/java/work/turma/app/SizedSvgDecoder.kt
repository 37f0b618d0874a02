package work.turma.app

import android.graphics.Bitmap
import android.graphics.drawable.ShapeDrawable
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.request.Options
import coil.size.Dimension
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.runInterruptible
import work.turma.app.core.svgBitmapSize
import work.turma.app.core.svgFilledSize
import work.turma.app.core.svgNaturalSize
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Renders SVG through `androidsvg` at *runtime*, into a bitmap sized to the
 * request. This is how an SVG gets a usable size.
 *
 * The size `w`/`h` is computed once, then the renderer is handed an explicit
 * bitmap to rasterise into.
 */
internal class SizedSvgDecoder(
    private val source: ImageSource,
    private val options: Options,
    private val zeroArea: Boolean,
) : Decoder {

    /**
     * runInterruptible lets cancelling the request interrupt the blocking parse and render rather
     * than wait for them to finish.
     */
    override suspend fun decode(): DecodeResult = runInterruptible {
        if (zeroArea) {
            // Asked for nothing (zero-size bounds): return an empty drawable
            // rather than render.
            return@runInterruptible DecodeResult(ShapeDrawable(), isSampled = false)
        }

        // use closes the source once parsing ends, even when SVG.getFromInputStream throws.
        val svg = source.source().use { SVG.getFromInputStream(it.inputStream()) }
        val vb = svg.documentViewBox
        // The root element's own width/height, as measured by SvgRenderGuard.
        val (dw, dh) = SvgRenderGuard.rootSize(svg)

        // A width that is not a pixel dimension gives a null target, so svgFilledSize falls back
        // to the natural size and density alone.
        val target = (options.size.width as? Dimension.Pixels)?.px
        val density = options.context.resources.displayMetrics.density
        val (w, h) = svgFilledSize(svgNaturalSize(dw, dh, vb?.width(), vb?.height()), target, density)
        // The bitmap is rasterised at display density (`w`/`h` stay in
        // density-independent pixels for layout), so vector content does not
        // soften when the canvas scales DP up to screen pixels.
        val (bitmapWidth, bitmapHeight) = svgBitmapSize(w, h, target, density)

        // Without an intrinsic viewBox, give the document one that matches the
        // computed size, so user units still equal logical px.
        if (vb == null) {
            // This runs before the '100%' width and height below, so those resolve against a
            // viewBox the document always has.
            svg.setDocumentViewBox(0f, 0f, w, h)
        }

        // androidsvg sizes intrinsically from the viewBox when given '100%'.
        svg.setDocumentWidth("100%")
        svg.setDocumentHeight("100%")

        // A HARDWARE bitmap can only be drawn, not written to its pixels --
        // fall back to a software bitmap so it can be rendered into.
        val config = options.config.takeUnless { it == Bitmap.Config.HARDWARE }
            ?: Bitmap.Config.ARGB_8888
        // createBitmap rejects a zero or negative dimension, so svgBitmapSize must return at least
        // 1 in each direction.
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config)
        SvgRenderGuard.render(svg, bitmap)

        // The max(1, ...) keeps a sub-pixel size visible: a width of 0.4 rounds to 0 and would
        // become 1.
        DecodeResult(
            drawable = SvgDrawable(bitmap, max(1, w.roundToInt()), max(1, h.roundToInt())),
            isSampled = true,
        )
    }
}
