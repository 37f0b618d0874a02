/*
 * Lays out a one-line meta text and a coloured marker inside the width given by a
 * BoxWithConstraintsScope, and writes the number of lines the block takes into the caller's
 * metaLinesState. When sheetFirst is set, only the marker is shown. Otherwise the widths are
 * measured to choose between one row and a column. Measuring and drawing use the same monospace
 * style and limits, so the reported count matches what is drawn.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

/**
 * metaLinesState is only written here, through SideEffect after each successful composition, so a
 * reader sees the count from the latest layout.
 */
internal class ChatMetaContent(
    private val metaStyle: TextStyle,
    private val sheetFirst: Boolean,
    private val mark: String,
    private val markColor: Color,
    private val meta: String,
    private val metaLinesState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The remembered measurer lives across recompositions, so it is not rebuilt each time.
        val measurer = rememberTextMeasurer()
        // This monospace copy is used for every measure and every Text; changing one without the
        // others would make the measured widths and line counts differ from the rendered ones.
        val metaMeasureStyle = metaStyle.copy(fontFamily = FontFamily.Monospace)
        if (sheetFirst) {
            // maxLines = 2 caps lineCount, so a marker that would wrap further still reports at
            // most 2.
            val lines =
                measurer.measure(
                    text = mark,
                    style = metaMeasureStyle,
                    maxLines = 2,
                    constraints = Constraints(maxWidth = scope.constraints.maxWidth),
                ).lineCount
            // Reports how many lines the meta block takes.
            SideEffect { metaLinesState.intValue = lines }
            // This uses the same width limit and two-line cap as the measurement above, so the
            // reported count fits the drawn marker.
            Text(
                text = mark,
                modifier = Modifier.testTag("chatLiveMarker"),
                color = markColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = metaMeasureStyle,
            )
            // In this mode the meta text is never drawn.
            return
        }
        // Meta and marker share one row when the marker is empty or both fit side by side.
        val fitsOnOneLine: Boolean =
            mark.isEmpty() || chatMetaOneLine(
                measurer.measure(
                    text = meta,
                    style = metaMeasureStyle,
                    maxLines = 1,
                ).size.width,
                measurer.measure(
                    text = " \u00b7 $mark",
                    style = metaMeasureStyle,
                    maxLines = 1,
                ).size.width,
                scope.constraints.maxWidth,
            )
        // This counts only the marker lines under the meta row. For example, with maxWidth 300,
        // meta 180 px and separator plus marker 90 px, 270 ≤ 300, so lines is 0. With meta 240 px
        // the sum is 330, so the marker is measured on its own.
        val lines: Int =
            if (fitsOnOneLine) {
                0
            } else {
                measurer.measure(
                    text = mark,
                    style = metaMeasureStyle,
                    maxLines = 2,
                    constraints = Constraints(maxWidth = scope.constraints.maxWidth),
                ).lineCount
            }
        // The +1 is the meta line, which is present in both layouts.
        SideEffect { metaLinesState.intValue = lines + 1 }
        if (fitsOnOneLine) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets the meta shrink and ellipsize to leave room for
                // the marker, without stretching it when space is spare.
                Text(
                    text = meta,
                    modifier =
                        Modifier.weight(weight = 1.0f, fill = false)
                            .testTag("chatMeta"),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = metaMeasureStyle,
                )
                // The row is also chosen for an empty marker, so this check keeps a lone separator
                // from being drawn.
                if (mark.length > 0) {
                    Text(
                        text = " \u00b7 $mark",
                        modifier = Modifier.testTag("chatLiveMarker"),
                        color = markColor,
                        maxLines = 1,
                        style = metaMeasureStyle,
                    )
                }
            }
        } else {
            Column {
                Text(
                    text = meta,
                    modifier = Modifier.testTag("chatMeta"),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = metaMeasureStyle,
                )
                // This matches the two-line measurement above, so lines + 1 equals the rows drawn
                // here.
                Text(
                    text = mark,
                    modifier = Modifier.testTag("chatLiveMarker"),
                    color = markColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = metaMeasureStyle,
                )
            }
        }
    }
}

/** Whether the meta text ([metaWidth] px) and the marker with its separator ([markWidth] px) fit
 *  side by side in [maxWidth] px. */
internal fun chatMetaOneLine(metaWidth: Int, markWidth: Int, maxWidth: Int): Boolean = metaWidth + markWidth <= maxWidth
