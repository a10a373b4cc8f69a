package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime
import kotlin.math.ceil
import kotlin.math.min

// Grouped bar chart comparing current and previous values: it works out the value scale and
// gridlines, then draws the grid, the paired bars, their value texts and the labels.
@Composable
fun ReportGroupedBars(
    current: List<ReportBarItem>,
    previous: List<ReportBarItem>,
    modifier: Modifier = Modifier,
    height: Int = 190,
    unit: String = "h",
) {
    // maxOf throws on an empty list, so an empty chart draws nothing.
    if (current.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val primarySoft = DsColor.tertiary
    val lineStrong = DsColor.lineStrong
    val lineSoft = DsColor.lineSoft
    val textPlaceholder = DsColor.textPlaceholder
    val textHelper = DsColor.textHelper
    val isDark = DsColor.isDark

    val labelStyle = DsType.badge.copy(color = textPlaceholder, fontSize = DsType.sizeCaption)
    val xLabelStyle = DsType.badge.copy(color = textHelper, fontSize = DsType.sizeCaption)
    val valueStyle = DsType.badge.copy(color = DsColor.textBody, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W600)

    val maxHours = current.maxOf { it.value }
        .coerceAtLeast(previous.maxOfOrNull { it.value } ?: 0)
        .toDouble()
    val yStep = when {
        maxHours <= 1.5 -> 0.5
        maxHours <= 4 -> 1.0
        maxHours <= 8 -> 2.0
        else -> 4.0
    }.let { firstStep ->
        var step = firstStep.toDouble()
        // Doubling the step keeps the axis to at most 6 intervals: a maximum of 30 starts at step
        // 4, where ceil(7.5) = 8 is too many, so the step becomes 8 and ceil(3.75) gives 4
        // intervals.
        while (ceil(maxHours / step) > 6) step *= 2
        step
    }
    // Rounding up to a whole step keeps the top gridline at the axis maximum, so 5 with step 2
    // gives 6. The floor of one step keeps yMax above zero when every value is 0, so the divisions
    // below never divide by zero.
    val yMax = (ceil(maxHours / yStep) * yStep).coerceAtLeast(yStep)
    val gridCount = (yMax / yStep).toInt().coerceAtLeast(1)
    val desc = "对比柱状图：" + current.joinToString("，") { "${it.label} ${it.valueText}" }

    Canvas(modifier = modifier.fillMaxWidth().height(height.dp).semantics(false) { contentDescription = desc }) {
        val leftAxis = 34.dp.toPx()
        val topPad = 18.dp.toPx()
        val right = size.width - 4.dp.toPx()
        val bottom = size.height - 26.dp.toPx()
        // Keeping at least 1px stops a tiny canvas from giving zero or negative sizes.
        val chartW = (right - leftAxis).coerceAtLeast(1f)
        val chartH = (bottom - topPad).coerceAtLeast(1f)

        for (i in 0..gridCount) {
            val v = i * yStep
            val y = bottom - (v / yMax * chartH).toFloat()
            drawLine(if (i == 0) lineStrong else lineSoft, Offset(leftAxis, y), Offset(right, y), strokeWidth = (if (i == 0) 1f else 0.75f).dp.toPx())
            val text = measurer.measure(AnnotatedString(StatsTime.formatDecimal(v, 1) + unit), labelStyle, maxLines = 1)
            drawText(text, topLeft = Offset(leftAxis - 6.dp.toPx() - text.size.width, y - text.size.height / 2f))
        }

        val groupW = chartW / current.size
        current.forEachIndexed { i, item ->
            val prev = previous.getOrNull(i)
            // Each bar gets half of 62% of its group, less a 2dp gap, and is capped at 14dp.
            val barW = min(groupW * 0.62f / 2f - 2.dp.toPx(), 14.dp.toPx())
            val centerX = leftAxis + i * groupW + groupW / 2f
            val currentH = (item.value / yMax).toFloat().coerceIn(0f, 1f) * chartH
            // Any non-zero value gets at least a 3dp bar so it stays visible. A zero value draws
            // no bar.
            drawRoundRect(primary, Offset(centerX - barW - 1.dp.toPx(), bottom - currentH), Size(barW, currentH.coerceAtLeast(if (item.value > 0) 3.dp.toPx() else 0f)), cornerRadius = CornerRadius(min(barW / 2f, 4.dp.toPx())))

            // A missing previous entry at this index is drawn as 0.
            val previousH = ((prev?.value ?: 0) / yMax).toFloat().coerceIn(0f, 1f) * chartH
            drawRoundRect(primarySoft.copy(alpha = if (isDark) 0.85f else 0.55f), Offset(centerX + 1.dp.toPx(), bottom - previousH), Size(barW, previousH.coerceAtLeast(if ((prev?.value ?: 0) > 0) 3.dp.toPx() else 0f)), cornerRadius = CornerRadius(min(barW / 2f, 4.dp.toPx())))

            val valueText = measurer.measure(AnnotatedString(item.valueText.ifBlank { StatsTime.formatDecimal(item.value / 60.0, 1) }), valueStyle, maxLines = 1)
            // The label is clamped to the canvas top when a bar reaches the chart top.
            drawText(valueText, topLeft = Offset(centerX - barW - 1.dp.toPx() + (barW - valueText.size.width) / 2f, (bottom - currentH - valueText.size.height - 2.dp.toPx()).coerceAtLeast(0f)))
            val nameText = measurer.measure(AnnotatedString(item.label), xLabelStyle, maxLines = 1)
            drawText(nameText, topLeft = Offset(centerX - nameText.size.width / 2f, bottom + 7.dp.toPx()))
        }
    }
}
