package work.turma.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A rasterised bitmap with an explicit intrinsic size. */
internal class SvgDrawable(
    private val bitmap: Bitmap,
    private val w: Int,
    private val h: Int,
) : Drawable() {

    /**
     * FILTER_BITMAP_FLAG smooths the stretch from bitmap pixels to bounds in draw, instead of
     * nearest-pixel scaling.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        // Stretch the density-sized bitmap over the Drawable bounds at draw
        // time rather than baking those bounds into a fresh bitmap: the bitmap
        // carries pixels sized for display density (see SizedSvgDecoder), and
        // the canvas scales DP to the same physical pixels. Re-rasterising at
        // the DP bounds here would undo that and re-soften the vector art.
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    /**
     * SVG content may leave pixels transparent, so this never reports the drawable as opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * These return the DP size, not the larger bitmap size, so layout measures the image at its
     * logical size.
     */
    override fun getIntrinsicWidth(): Int = w
    override fun getIntrinsicHeight(): Int = h
}
