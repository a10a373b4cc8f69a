package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.report.HeatGrid

// Heat-grid report: weekday-by-section cells with row and column labels, a legend bar,
// and a content description summarising the non-empty cells.
@Composable
fun ReportHeatGrid(
    grid: HeatGrid,
    modifier: Modifier = Modifier,
    highlightSection: Int = -1,
) {
    val textMeasurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val lineSoft = DsColor.lineSoft
    val helper = DsColor.textHelper
    val dark = DsColor.isDark
    val titleColor = DsColor.textTitle
    val labelStyle = DsType.badge.copy(color = helper, fontSize = DsType.sizeCaption)
    val colLabelStyle = DsType.badge.copy(color = helper, fontSize = DsType.sizeCaption)
    val cellLabelStyle = DsType.badge.copy(color = Color.Unspecified, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W600)

    // Only cells with minutes above 0 are listed. An empty grid yields just the prefix.
    val summary = "热力图：" + grid.cells.filter { it.minutes > 0 }
        .joinToString("，") { "${StatsTime.weekdayLabel(it.weekday)}第${it.section}节 ${it.avgMinutes}分钟" }

    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .semantics { contentDescription = summary },
        ) {
            val leftPad = 34.dp.toPx()
            val bottomPad = 18.dp.toPx()
            val topPad = 4.dp.toPx()
            // If the canvas is smaller than the padding, this keeps the area at 1px instead of
            // going negative.
            val availW = (size.width - leftPad).coerceAtLeast(1f)
            val availH = (size.height - bottomPad - topPad).coerceAtLeast(1f)
            // Using at least 1 avoids dividing by zero when the grid has no columns or rows.
            val cellW = availW / grid.columns.size.coerceAtLeast(1)
            val cellH = availH / grid.rows.size.coerceAtLeast(1)
            val cellGap = 1.5.dp.toPx()

            // ---- 行标签（星期）与热力单元 ----
            grid.rows.forEachIndexed { ri, day ->
                val label = textMeasurer.measure(AnnotatedString(StatsTime.weekdayLabel(day)), labelStyle, maxLines = 1)
                val y = topPad + ri * cellH
                val ty = y + (cellH - label.size.height) / 2f
                drawText(label, topLeft = Offset(0f, ty))

                grid.columns.forEachIndexed { ci, sec ->
                    val cell = grid.cell(day, sec) ?: return@forEachIndexed
                    // Levels 0–3 map to rising alphas, and anything else, including 4 and above,
                    // gets 0.92. The legend at the bottom repeats these values, so change both
                    // together.
                    val alpha = when (cell.level) {
                        0 -> 0.06f
                        1 -> 0.22f
                        2 -> 0.42f
                        3 -> 0.66f
                        else -> 0.92f
                    }
                    // Each cell is inset by half the gap on both sides, so neighbours are a full
                    // gap apart. For example, with cellW 20px and a 3px gap, the rect starts at
                    // x+1.5 and is 17px wide.
                    val x = leftPad + ci * cellW + cellGap / 2f
                    val yy = topPad + ri * cellH + cellGap / 2f
                    val w = (cellW - cellGap).coerceAtLeast(1f)
                    val h = (cellH - cellGap).coerceAtLeast(1f)
                    drawRoundRect(
                        color = primary.copy(alpha = alpha),
                        topLeft = Offset(x, yy),
                        size = Size(w, h),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                    // This matches the section value, not the column index.
                    if (sec == highlightSection) {
                        drawRoundRect(
                            color = if (dark) Color.White else titleColor,
                            topLeft = Offset(x, yy),
                            size = Size(w, h),
                            cornerRadius = CornerRadius(3.dp.toPx()),
                            style = Stroke(width = 1.4.dp.toPx()),
                        )
                    }
                    // 高强度单元格内显示数字
                    if (cell.level >= 3 && w > 22.dp.toPx()) {
                        // The number is drawn only on level 3+ cells wider than 22dp. Level 4+
                        // uses white text against the near-opaque fill.
                        val txt = textMeasurer.measure(
                            AnnotatedString(cell.avgMinutes.toString()),
                            cellLabelStyle.copy(color = if (cell.level >= 4) Color.White else titleColor),
                            maxLines = 1,
                        )
                        val tx = x + (w - txt.size.width) / 2f
                        val ty = yy + (h - txt.size.height) / 2f
                        drawText(txt, topLeft = Offset(tx, ty))
                    }
                }
            }

            // ---- 列标签（节次）----
            grid.columns.forEachIndexed { ci, sec ->
                if (ci % 2 == 0 || ci == grid.columns.size - 1) {
                    val label = textMeasurer.measure(AnnotatedString(sec.toString()), colLabelStyle, maxLines = 1)
                    val x = leftPad + ci * cellW + (cellW - label.size.width) / 2f
                    // Labels sit 4dp under the grid, inside the 18dp bottom padding.
                    val y = topPad + availH + 4.dp.toPx()
                    drawText(label, topLeft = Offset(x, y))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText("少", style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            Spacer(Modifier.width(6.dp))
            Canvas(modifier = Modifier.weight(1f).height(8.dp)) {
                // The bar is split into five equal segments, each trimmed by 1dp to leave a gap.
                val w = size.width / 5
                for (i in 0..4) {
                    // These five alphas must match the cell levels 0–4 in the grid above, or the
                    // legend will misread the colours.
                    val alpha = when (i) {
                        0 -> 0.06f; 1 -> 0.22f; 2 -> 0.42f; 3 -> 0.66f; 4 -> 0.92f
                        else -> 0.06f
                    }
                    drawRoundRect(
                        color = primary.copy(alpha = alpha),
                        topLeft = Offset(i * w, 0f),
                        size = Size(w - 1.dp.toPx(), size.height),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            DsText("多", style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        }
    }
}
