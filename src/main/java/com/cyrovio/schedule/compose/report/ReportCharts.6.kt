package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType

// 迷你趋势折线：画出各点连线、末点圆点和末值标签，深色主题下另画一条底线。
@Composable
fun ReportSparkline(values: List<Int>, modifier: Modifier = Modifier, color: Color = DsColor.primary) {
    // Fewer than two points draws nothing, so step below never divides by zero.
    if (values.size < 2) return
    val measurer = rememberTextMeasurer()
    // The scale always includes zero (max at least 1, min at most 0), so all-positive data rises
    // from the bottom edge. For [3, 5] the range is 5 and 3 sits at 60% height.
    val max = values.max().coerceAtLeast(1)
    val min = values.min().coerceAtMost(0)
    // Keeping the range at least 1 avoids dividing by zero.
    val range = (max - min).coerceAtLeast(1)
    val darkTheme = DsColor.isDark()
    val labelColor = DsColor.textHelper
    val labelStyle = DsType.badge.copy(color = labelColor)
    val trendText = "趋势：" + values.joinToString("、")
    Canvas(modifier = modifier.fillMaxWidth().height(34.dp).semantics { contentDescription = trendText }) {
        val step = size.width / (values.size - 1)
        fun pointAt(index: Int): Offset {
            val value = values[index]
            val normalized = (value - min).toFloat() / range
            // Canvas y grows downward, so the value is flipped to put larger values higher.
            val y = size.height - normalized * size.height
            return Offset(step * index, y)
        }
        val path = Path()
        val first = pointAt(0)
        path.moveTo(first.x, first.y)
        for (i in 1 until values.size) {
            val pt = pointAt(i)
            path.lineTo(pt.x, pt.y)
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
        )
        val last = pointAt(values.size - 1)
        drawCircle(color = color, radius = 2.6.dp.toPx(), center = last)
        // 末值标签：右端对齐末点，不超出左边界。
        val lastLabel = values.last().toString()
        val lastResult = measurer.measure(AnnotatedString(lastLabel), labelStyle)
        // The label is skipped when it is at least as wide as the chart.
        if (lastResult.size.width < size.width) {
            drawText(lastResult, topLeft = Offset((last.x - lastResult.size.width).coerceAtLeast(0f), 0f))
        }
        if (darkTheme) {
            drawLine(
                color = color.copy(alpha = 0.18f),
                start = Offset(0f, size.height - 1.dp.toPx()),
                end = Offset(size.width, size.height - 1.dp.toPx()),
                strokeWidth = 1.dp.toPx()
            )
        }
    }
}

/**
 * A count of 20 gives 3, which keeps every third label.
 */
private fun labelStep(count: Int): Int {
    // 按数据点数决定 x 轴标签抽稀步长。
    return when {
        count <= 8 -> 1
        count <= 16 -> 2
        count <= 24 -> 3
        else -> 4
    }
}
