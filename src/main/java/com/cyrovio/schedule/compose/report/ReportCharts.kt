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

// Bar chart: grid lines with tick labels on the left, then one rounded bar per item
// over a soft track, with its value above the bar and its label below the axis.
@Composable
fun ReportBarChart(
    items: List<ReportBarItem>,
    modifier: Modifier = Modifier,
    height: Int = 190,
    unit: String = "h",
    valueInHours: Boolean = true
) {
    // An empty list draws nothing; maxOf below would throw on it.
    if (items.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val accent = DsColor.secondary
    val line = DsColor.lineStrong
    val lineSoft = DsColor.lineSoft
    val textDim = DsColor.textPlaceholder
    val textMuted = DsColor.textHelper
    val dark = DsColor.isDark()
    val tickStyle = DsType.badge.copy(color = textDim, fontSize = DsType.sizeCaption)
    val labelStyle = DsType.badge.copy(color = textMuted, fontSize = DsType.sizeCaption)
    val activeLabelStyle = DsType.badge.copy(color = primary, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W700)
    val valueStyle = DsType.badge.copy(color = DsColor.textBody, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W600)
    // With valueInHours, item values are treated as minutes and shown in hours, e.g. 150 becomes
    // 2.5h.
    val scale = if (valueInHours) 60.0 else 1.0
    val normalizedUnit = if (valueInHours) "h" else ""
    val rawMax = items.maxOf { it.value } / scale
    // The step picks the tick spacing, e.g. rawMax 3.2 gives step 1.0, chartMax 4.0 and grid lines
    // at 0 through 4.
    var step = when {
        rawMax <= 1.5 -> 0.5
        rawMax <= 4.0 -> 1.0
        rawMax <= 8.0 -> 2.0
        else -> 4.0
    }
    // Widen the step until the axis needs at most six ticks.
    while (ceil(rawMax / step) > 6.0) step *= 2.0
    // Flooring at one step keeps chartMax above zero when every value is zero, so the tick and bar
    // divisions below never divide by zero.
    val chartMax = (ceil(rawMax / step) * step).coerceAtLeast(step)
    val tickCount = (chartMax / step).toInt().coerceAtLeast(1)
    val descriptionText = "柱状图：" + items.joinToString("，") { "${it.label} ${it.valueText}" }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .semantics { contentDescription = descriptionText }
    ) {
        // The insets leave room for tick labels on the left, value text on top and item labels
        // below.
        val left = 34.dp.toPx()
        val right = size.width - 4.dp.toPx()
        val top = 18.dp.toPx()
        val bottom = size.height - 26.dp.toPx()
        // At least 1px keeps the layout math positive on a very small canvas.
        val chartWidth = (right - left).coerceAtLeast(1f)
        val chartHeight = (bottom - top).coerceAtLeast(1f)

        (0..tickCount).forEach { index ->
            val value = index * step
            val y = bottom - (value / chartMax * chartHeight).toFloat()
            drawLine(
                color = if (index == 0) line else lineSoft,
                start = Offset(left, y),
                end = Offset(right, y),
                strokeWidth = if (index == 0) 1.dp.toPx() else 0.75f.dp.toPx()
            )
            val tick = measurer.measure(
                AnnotatedString(StatsTime.formatDecimal(value, 1) + normalizedUnit),
                tickStyle,
                maxLines = 1
            )
            drawText(tick, topLeft = Offset(left - 6.dp.toPx() - tick.size.width, y - tick.size.height / 2f))
        }

        val slot = chartWidth / items.size
        items.forEachIndexed { index, item ->
            val ratio = (item.value / scale / chartMax).toFloat().coerceIn(0f, 1f)
            val barHeight = chartHeight * ratio
            val barWidth = min(slot * 0.50f, 22.dp.toPx())
            val x = left + slot * index + (slot - barWidth) / 2f
            val barColor = item.color ?: if (item.highlight) accent else primary.copy(alpha = if (dark) 0.62f else 0.34f)
            val track = lineSoft.copy(alpha = if (dark) 0.40f else 0.52f)
            // Every item gets a full-height track, including zero values.
            drawRoundRect(track, Offset(x, top), Size(barWidth, chartHeight), CornerRadius(barWidth / 2f, barWidth / 2f))
            if (item.value > 0f) {
                val barY = bottom - barHeight
                drawRoundRect(
                    barColor,
                    Offset(x, barY),
                    Size(barWidth, barHeight.coerceAtLeast(3.dp.toPx())),
                    CornerRadius(min(barWidth / 2f, 5.dp.toPx()), min(barWidth / 2f, 5.dp.toPx()))
                )
                // A blank valueText falls back to the formatted scaled value.
                val valueText = item.valueText.takeIf { it.isNotBlank() } ?: StatsTime.formatDecimal(item.value / scale, 1)
                val measuredValue = measurer.measure(AnnotatedString(valueText), valueStyle, maxLines = 1)
                val valueX = x + (barWidth - measuredValue.size.width) / 2f
                // The value text is clamped so it stays inside the canvas above a full-height bar.
                val valueY = (barY - measuredValue.size.height - 2.dp.toPx()).coerceAtLeast(0f)
                drawText(measuredValue, topLeft = Offset(valueX, valueY))
            }
            val label = measurer.measure(
                AnnotatedString(item.label),
                if (item.highlight) activeLabelStyle else labelStyle,
                maxLines = 1
            )
            drawText(label, topLeft = Offset(left + slot * index + (slot - label.size.width) / 2f, bottom + 7.dp.toPx()))
        }
    }
}
