package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * 环形图（非填充的描边扇区），中心可显示数值和标签。
 */
@Composable
fun ReportDonutChart(
    segments: List<ReportStackSegment>,
    modifier: Modifier = Modifier,
    centerValue: String = "",
    centerLabel: String = "",
) {
    if (segments.isEmpty()) return
    val emptyColor = DsColor.lineSoft
    val total = segments.sumOf { it.value }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = 14.dp.toPx()
            // Here r is a diameter, not a radius. It is inset by one stroke width so the stroke,
            // centred on the arc, stays inside the canvas.
            val r = size.minDimension - stroke
            val topLeft = Offset((size.width - r) / 2f, (size.height - r) / 2f)
            // A zero or negative total would divide by zero below, so a plain ring is drawn
            // instead.
            if (total <= 0) {
                drawCircle(emptyColor, radius = r / 2f, style = Stroke(stroke))
                return@Canvas
            }
            // Drawing starts at twelve o'clock and runs clockwise. Values 1 and 3 give 90° and
            // 270°.
            var start = -90f
            segments.forEach { seg ->
                val sweep = seg.value * 360f / total
                if (sweep > 0f) {
                    // Trimming 1.2° leaves a visible gap between segments. Butt caps keep the
                    // stroke from covering that gap.
                    drawArc(seg.color, start, sweep - 1.2f, false, topLeft, Size(r, r), style = Stroke(stroke, cap = StrokeCap.Butt))
                }
                start += sweep
            }
        }
        if (centerValue.isNotBlank()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DsText(centerValue, DsType.title, maxLines = 1)
                // The label only shows when a value is shown too.
                if (centerLabel.isNotBlank()) DsText(centerLabel, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            }
        }
    }
}
