/*
 * Packages the chart's draw call as a DrawScope lambda, holding the series lists, dimensions,
 * colour map and stroke width as constructor fields.
 */
package work.turma.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** UsageScreen — the chart Canvas's draw block ([drawUsageSeries]). */
internal class DrawUsageSeries(
    private val rows: List<UsageSeries>,
    private val visible: List<UsageSeries>,
    private val width: Long,
    private val height: Long,
    private val paint: Map<String, Color>,
    private val strokeWidth: Long,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The fields are vals, so changed inputs need a new instance.
        drawUsageSeries(rows, visible, width, height, paint, strokeWidth, drawScope)
    }
}
