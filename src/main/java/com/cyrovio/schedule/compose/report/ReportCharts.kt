/*
 * Draws the report charts on Compose Canvas: a bar chart, grouped current-versus-previous bars, a
 * line chart with projected points, a stacked bar, a weekday-by-section heat grid and a sparkline.
 * The axis charts read minute values, divide them by 60 to get hours, pick a step from 0.5, 1, 2
 * or 4 and double it until at most six intervals fit, then round the axis maximum up to a whole
 * step. Colours and text styles are read from DsColor and DsType before each Canvas, and text is
 * measured inside the draw block with a remembered TextMeasurer. Each chart sets a
 * contentDescription built from its data, and the line chart uses labelStep to thin its x labels.
 */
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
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
import com.cyrovio.schedule.compose.uikit.dsOnBackground
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.report.HeatGrid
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
    // An empty list draws nothing, and returning here also keeps maxOf from throwing on an empty
    // list.
    if (items.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val accent = DsColor.secondary
    val line = DsColor.lineStrong
    val lineSoft = DsColor.lineSoft
    val textDim = DsColor.textPlaceholder
    val textMuted = DsColor.textHelper
    val dark = DsColor.isDark
    val tickStyle = DsType.badge.copy(color = textDim, fontSize = DsType.sizeCaption)
    val labelStyle = DsType.badge.copy(color = textMuted, fontSize = DsType.sizeCaption)
    val activeLabelStyle = DsType.badge.copy(color = primary, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W700)
    val valueStyle = DsType.badge.copy(color = DsColor.textBody, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W600)
    // With valueInHours each value is taken as minutes and divided by 60, so a value of 150
    // becomes 2.5 on the axis; otherwise values are used as they are.
    val scale = if (valueInHours) 60.0 else 1.0
    val normalizedUnit = unit
    val rawMax = items.maxOf { it.value } / scale
    // The starting step grows with the largest value: a rawMax of 2.5 gets a step of 1.0, and a
    // rawMax of 30 starts at 4.0.
    var step = when {
        rawMax <= 1.5 -> 0.5
        rawMax <= 4.0 -> 1.0
        rawMax <= 8.0 -> 2.0
        else -> 4.0
    }
    // Widen the step until the axis needs at most six ticks.
    while (ceil(rawMax / step) > 6.0) step *= 2.0
    // Rounds the axis top up to a whole step, so 2.5 with step 1 gives 3.0 and 30 with step 8
    // (after one doubling) gives 32. When every value is zero, chartMax falls back to one step, so
    // the divisions below never divide by zero.
    val chartMax = (ceil(rawMax / step) * step).coerceAtLeast(step)
    // Number of intervals, giving tickCount + 1 gridlines from 0 to chartMax, for example 0, 1, 2
    // and 3 when chartMax is 3 and the step is 1.
    val tickCount = (chartMax / step).toInt().coerceAtLeast(1)
    // The spoken description pairs each label with its preformatted valueText, not with the scaled
    // number drawn on the bar.
    val descriptionText = "柱状图：" + items.joinToString("，") { "${it.label} ${it.valueText}" }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .semantics { contentDescription = descriptionText }
    ) {
        // 34dp on the left holds the tick labels, 18dp on top holds the value texts, and 26dp
        // below the axis holds the item labels. Both plot sizes are kept at least 1px so a very
        // small canvas still gives a positive area.
        val left = 34.dp.toPx()
        val right = size.width - 4.dp.toPx()
        val top = 18.dp.toPx()
        val bottom = size.height - 26.dp.toPx()
        val chartWidth = (right - left).coerceAtLeast(1f)
        val chartHeight = (bottom - top).coerceAtLeast(1f)

        (0..tickCount).forEach { index ->
            val value = index * step
            // Maps a value linearly from bottom (zero) to top (chartMax); with chartMax 3, the
            // value 1 sits one third of the way up.
            val y = bottom - (value / chartMax * chartHeight).toFloat()
            drawLine(
                color = if (index == 0) line else lineSoft,
                start = Offset(left, y),
                end = Offset(right, y),
                strokeWidth = if (index == 0) 1.dp.toPx() else 0.75f.dp.toPx()
            )
            // Tick text is the step value plus the unit, measured so that it can be placed 6dp
            // left of the plot and centred on its gridline.
            val tick = measurer.measure(
                AnnotatedString(StatsTime.formatDecimal(value, 1) + normalizedUnit),
                tickStyle,
                maxLines = 1
            )
            drawText(tick, topLeft = Offset(left - 6.dp.toPx() - tick.size.width, y - tick.size.height / 2f))
        }

        // Each item gets an equal horizontal slot, and the bar uses half the slot but at most
        // 22dp, centred in it.
        val slot = chartWidth / items.size
        items.forEachIndexed { index, item ->
            val ratio = (item.value / scale / chartMax).toFloat().coerceIn(0f, 1f)
            val barHeight = chartHeight * ratio
            val barWidth = min(slot * 0.50f, 22.dp.toPx())
            val x = left + slot * index + (slot - barWidth) / 2f
            // An explicit item colour wins; otherwise highlighted items use the secondary colour
            // and the rest use primary at 0.62 alpha in dark theme or 0.34 in light.
            val barColor = item.color ?: if (item.highlight) accent else primary.copy(alpha = if (dark) 0.62f else 0.34f)
            val track = lineSoft.copy(alpha = if (dark) 0.40f else 0.52f)
            // The soft track is drawn at full plot height behind every item, so zero-value items
            // still show an empty column.
            drawRoundRect(track, Offset(x, top), Size(barWidth, chartHeight), CornerRadius(barWidth / 2f, barWidth / 2f))
            // Values of zero or less get only the track: no filled bar and no value text.
            if (item.value > 0f) {
                val barY = bottom - barHeight
                // The filled bar is at least 3dp tall so tiny values stay visible, and its corner
                // radius is capped at 5dp.
                drawRoundRect(
                    barColor,
                    Offset(x, barY),
                    Size(barWidth, barHeight.coerceAtLeast(3.dp.toPx())),
                    CornerRadius(min(barWidth / 2f, 5.dp.toPx()), min(barWidth / 2f, 5.dp.toPx()))
                )
                // Blank valueText falls back to the scaled value passed through
                // StatsTime.formatDecimal with precision argument 1.
                val valueText = item.valueText.takeIf { it.isNotBlank() } ?: StatsTime.formatDecimal(item.value / scale, 1)
                val measuredValue = measurer.measure(AnnotatedString(valueText), valueStyle, maxLines = 1)
                val valueX = x + (barWidth - measuredValue.size.width) / 2f
                // The value sits 2dp above the bar top and is clamped to the canvas top, so a
                // full-height bar keeps its label inside the 18dp top padding.
                val valueY = (barY - measuredValue.size.height - 2.dp.toPx()).coerceAtLeast(0f)
                drawText(measuredValue, topLeft = Offset(valueX, valueY))
            }
            val label = measurer.measure(
                AnnotatedString(item.label),
                if (item.highlight) activeLabelStyle else labelStyle,
                maxLines = 1
            )
            // The label is centred on the slot rather than on the bar, 7dp below the axis, and is
            // bold primary when highlighted.
            drawText(label, topLeft = Offset(left + slot * index + (slot - label.size.width) / 2f, bottom + 7.dp.toPx()))
        }
    }
}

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
    // Only an empty current list stops drawing; previous may be empty or shorter, and the missing
    // entries count as zero.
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

    // The axis covers the larger maximum of the two series, and values are always treated as
    // minutes here (divided by 60).
    val maxHours = current.maxOf { it.value }
        .coerceAtLeast(previous.maxOfOrNull { it.value } ?: 0)
        .toDouble() / 60.0
    // Same stepping as the single bar chart: start from 0.5, 1, 2 or 4 hours by magnitude, then
    // double until six intervals or fewer cover the maximum.
    val yStep = when {
        maxHours <= 1.5 -> 0.5
        maxHours <= 4 -> 1.0
        maxHours <= 8 -> 2.0
        else -> 4.0
    }.let { firstStep ->
        var step = firstStep.toDouble()
        while (ceil(maxHours / step) > 6) step *= 2
        step
    }
    // For example, 10 hours uses step 4, so yMax = ceil(2.5) * 4 = 12 and gridCount = 3; an
    // all-zero input still gets yMax equal to one step.
    val yMax = (ceil(maxHours / yStep) * yStep).coerceAtLeast(yStep)
    val gridCount = (yMax / yStep).toInt().coerceAtLeast(1)
    val desc = "对比柱状图：" + current.joinToString("，") { "${it.label} ${it.valueText}" }

    // semantics(false) leaves mergeDescendants off and attaches a description listing only the
    // current series.
    Canvas(modifier = modifier.fillMaxWidth().height(height.dp).semantics(false) { contentDescription = desc }) {
        val leftAxis = 34.dp.toPx()
        val topPad = 18.dp.toPx()
        val right = size.width - 4.dp.toPx()
        val bottom = size.height - 26.dp.toPx()
        val chartW = (right - leftAxis).coerceAtLeast(1f)
        val chartH = (bottom - topPad).coerceAtLeast(1f)

        // Gridlines and tick labels follow the same layout as ReportBarChart: the baseline is
        // stronger and 1dp wide, the others are soft and 0.75dp.
        for (i in 0..gridCount) {
            val v = i * yStep
            val y = bottom - (v / yMax * chartH).toFloat()
            drawLine(if (i == 0) lineStrong else lineSoft, Offset(leftAxis, y), Offset(right, y), strokeWidth = (if (i == 0) 1f else 0.75f).dp.toPx())
            val text = measurer.measure(AnnotatedString(StatsTime.formatDecimal(v, 1) + unit), labelStyle, maxLines = 1)
            drawText(text, topLeft = Offset(leftAxis - 6.dp.toPx() - text.size.width, y - text.size.height / 2f))
        }

        // Groups are laid out by the current list only, so previous entries beyond its length are
        // never drawn.
        val groupW = chartW / current.size
        current.forEachIndexed { i, item ->
            val prev = previous.getOrNull(i)
            // Each of the two bars takes just under a third of the group (0.62 / 2) minus 2dp,
            // capped at 14dp.
            val barW = min(groupW * 0.62f / 2f - 2.dp.toPx(), 14.dp.toPx())
            // The current bar sits left of the group centre and the previous bar right of it, each
            // 1dp away from the centre.
            val centerX = leftAxis + i * groupW + groupW / 2f
            val currentH = (item.value / 60.0 / yMax).toFloat().coerceIn(0f, 1f) * chartH
            // A positive current value gets at least 3dp of height; a zero value draws with zero
            // height.
            drawRoundRect(primary, Offset(centerX - barW - 1.dp.toPx(), bottom - currentH), Size(barW, currentH.coerceAtLeast(if (item.value > 0) 3.dp.toPx() else 0f)), cornerRadius = CornerRadius(min(barW / 2f, 4.dp.toPx())))

            // Previous values are paired by index, and a missing entry is treated as 0.
            val previousH = ((prev?.value ?: 0) / 60.0 / yMax).toFloat().coerceIn(0f, 1f) * chartH
            // The previous series uses the tertiary colour at 0.85 alpha in dark theme and 0.55 in
            // light, with the same 3dp minimum for positive values.
            drawRoundRect(primarySoft.copy(alpha = if (isDark) 0.85f else 0.55f), Offset(centerX + 1.dp.toPx(), bottom - previousH), Size(barW, previousH.coerceAtLeast(if ((prev?.value ?: 0) > 0) 3.dp.toPx() else 0f)), cornerRadius = CornerRadius(min(barW / 2f, 4.dp.toPx())))

            // Only the current bar gets a value text; blank valueText falls back to its hours
            // formatted by StatsTime.formatDecimal.
            val valueText = measurer.measure(AnnotatedString(item.valueText.ifBlank { StatsTime.formatDecimal(item.value / 60.0, 1) }), valueStyle, maxLines = 1)
            // Centred over the current bar, 2dp above it, and clamped so it never goes above the
            // canvas top.
            drawText(valueText, topLeft = Offset(centerX - barW - 1.dp.toPx() + (barW - valueText.size.width) / 2f, (bottom - currentH - valueText.size.height - 2.dp.toPx()).coerceAtLeast(0f)))
            val nameText = measurer.measure(AnnotatedString(item.label), xLabelStyle, maxLines = 1)
            // Group labels are centred on the group centre, between the two bars.
            drawText(nameText, topLeft = Offset(centerX - nameText.size.width / 2f, bottom + 7.dp.toPx()))
        }
    }
}

// Line chart: lays out its axis labels and draws its grid, area, line, points and labels.
@Composable
fun ReportLineChart(
    points: List<ReportLinePoint>,
    modifier: Modifier = Modifier,
    height: Int = 200,
    unit: String = "h"
) {
    // Returning on an empty list also keeps maxOf from throwing.
    if (points.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val amber = DsColor.tertiary
    val grid = DsColor.lineStrong
    val gridSoft = DsColor.lineSoft
    val muted = DsColor.textPlaceholder
    val secondary = DsColor.textHelper
    val isDark = DsColor.isDark

    val axisStyle = DsType.badge.copy(color = muted, fontSize = DsType.sizeCaption)
    val dateStyle = DsType.badge.copy(color = secondary, fontSize = DsType.sizeCaption)
    val pointStyle = DsType.badge.copy(color = DsColor.textBody, fontSize = DsType.sizeCaption, fontWeight = FontWeight.W600)

    // Point values are minutes; the axis works in hours.
    val rawMaxHours = points.maxOf { it.value }.toDouble() / 60.0
    var stepHours = when {
        rawMaxHours <= 1.5 -> 0.5
        rawMaxHours <= 4.0 -> 1.0
        rawMaxHours <= 8.0 -> 2.0
        else -> 4.0
    }
    // At most 6 grid intervals: widen the step until it fits
    while (ceil(rawMaxHours / stepHours) > 6.0) {
        stepHours *= 2.0
    }
    // For example, a maximum of 7.2 hours uses step 2, so the axis top is 8 and there are 4
    // intervals; all zeros still give an axis of one step.
    val maxAxisHours = (ceil(rawMaxHours / stepHours) * stepHours).coerceAtLeast(stepHours)
    val ySteps = (maxAxisHours / stepHours).toInt().coerceAtLeast(1)
    // Unlike the bar charts, the description formats each value in hours with the unit instead of
    // using a preformatted text.
    val desc = buildString {
        append("折线图：")
        append(points.joinToString("，") {
            "${it.label} ${StatsTime.formatDecimal(it.value / 60.0, 1)}$unit"
        })
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .semantics(mergeDescendants = false) { contentDescription = desc }
    ) {
        // Same padding as the bar charts; w is the right edge of the plot and h is the baseline y.
        val leftPad = 34.dp.toPx()
        val rightPad = 4.dp.toPx()
        val topPad = 18.dp.toPx()
        val bottomPad = 26.dp.toPx()
        val w = size.width - rightPad
        val h = size.height - bottomPad
        val plotW = (w - leftPad).coerceAtLeast(1f)
        val plotH = (h - topPad).coerceAtLeast(1f)
        // Points are spread evenly from leftPad to w; a single point sits at leftPad because only
        // index 0 is used.
        val xStep = if (points.size > 1) plotW / (points.size - 1) else plotW

        // Maps a point to the canvas, with its value ratio clamped to 0..1 against maxAxisHours so
        // points stay inside the plot.
        fun pointAt(index: Int): Offset {
            val ratio = (points[index].value / 60.0 / maxAxisHours).coerceIn(0.0, 1.0)
            return Offset(leftPad + xStep * index, (h - ratio * plotH).toFloat())
        }

        // Grid + Y 轴刻度（短横线对齐，文字水平）
        for (i in 0..ySteps) {
            // Each gridline step is in hours, and its label is placed right-aligned 6dp left of
            // the plot.
            val hours = i * stepHours
            val y = h - (hours / maxAxisHours * plotH).toFloat()
            drawLine(
                color = if (i == 0) grid else gridSoft,
                start = Offset(leftPad, y),
                end = Offset(w, y),
                strokeWidth = if (i == 0) 1.dp.toPx() else 0.75.dp.toPx()
            )
            val labelText = StatsTime.formatDecimal(hours, 1) + unit
            val axisLabel = measurer.measure(AnnotatedString(labelText), axisStyle, maxLines = 1)
            drawText(
                textLayoutResult = axisLabel,
                topLeft = Offset(
                    leftPad - 6.dp.toPx() - axisLabel.size.width,
                    y - axisLabel.size.height / 2f
                )
            )
        }

        // 拆分实线段（有实测）与虚线段（预测）
        val firstProjectedIdx = points.indexOfFirst { it.projected }
        // solidUntil counts the points before the first projected one, or all of them when none is
        // projected. For [measured, measured, measured, projected, projected] it is 3: the solid
        // line joins points 0–2, dashes cover points 3–4, and a connector joins 2 to 3.
        val solidUntil = if (firstProjectedIdx < 0) points.size else firstProjectedIdx

        // 实线区域（含渐变）
        if (solidUntil > 1) {
            // The area runs down from the baseline under the first point, along each measured
            // point, back down to the baseline under the last measured point, and closes. At least
            // two measured points are needed.
            val areaPath = Path().apply {
                moveTo(pointAt(0).x, h)
                for (i in 0 until solidUntil) lineTo(pointAt(i).x, pointAt(i).y)
                lineTo(pointAt(solidUntil - 1).x, h)
                close()
            }
            drawPath(
                path = areaPath,
                brush = Brush.verticalGradient(
                    listOf(primary.copy(alpha = if (isDark) 0.30f else 0.22f), primary.copy(alpha = 0f))
                )
            )
            // The solid line is drawn as separate round-capped segments between neighbouring
            // measured points rather than as one path.
            for (i in 0 until solidUntil - 1) {
                drawLine(
                    color = primary,
                    start = pointAt(i),
                    end = pointAt(i + 1),
                    strokeWidth = 2.4.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }

        // 虚线预测段
        if (solidUntil in 1 until points.size) {
            // Runs only when at least one measured point is followed by projected ones. When the
            // first point is already projected, solidUntil is 0 and no line is drawn, only the
            // dots. For the last point, next equals prev, so its dashes collapse onto that point.
            for (i in solidUntil until points.size) {
                val prev = pointAt(i)
                val next = if (i + 1 < points.size) pointAt(i + 1) else prev
                // 虚线用短线段模拟 dash
                val segments = 6
                // With six slices stepped by two, s is 0, 2 and 4, giving dashes over 0–1/6,
                // 2/6–3/6 and 4/6–5/6 of each interval, with gaps between.
                for (s in 0 until segments step 2) {
                    val t0 = s / segments.toFloat()
                    val t1 = (s + 1) / segments.toFloat()
                    val a = Offset(
                        prev.x + (next.x - prev.x) * t0,
                        prev.y + (next.y - prev.y) * t0
                    )
                    val b = Offset(
                        prev.x + (next.x - prev.x) * t1,
                        prev.y + (next.y - prev.y) * t1
                    )
                    drawLine(
                        color = amber,
                        start = a,
                        end = b,
                        strokeWidth = 2.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
            }
            // 实心到预测衔接线
            val splitAt = pointAt(solidUntil - 1)
            // The segment from the last measured point to the first projected one is drawn solid
            // in primary so the line stays continuous where the dashes begin.
            val splitNext = pointAt(solidUntil)
            drawLine(
                color = primary,
                start = splitAt,
                end = splitNext,
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // 数据点 + 首尾/预测数值 + X
        points.forEachIndexed { index, point ->
            val pt = pointAt(index)
            // The first and last points count as extremes, and the index alone decides this,
            // whether or not they are projected.
            val isExtreme = index == 0 || index == points.size - 1
            drawCircle(
                color = if (point.projected) amber else primary,
                radius = 3.2.dp.toPx(),
                center = pt
            )
            // Numbers appear only on the extremes and on projected points, in hours, so the
            // measured middle stays uncluttered.
            val showNumber = isExtreme || point.projected
            if (showNumber) {
                val font = StatsTime.formatDecimal(point.value / 60.0, 1)
                val numberLayout = measurer.measure(AnnotatedString(font), pointStyle, maxLines = 1)
                // The number is centred above the point, 6dp above it, pushed right to at least
                // leftPad, held left of w, and clamped to the canvas top.
                val pill = Offset(
                    x = (pt.x - numberLayout.size.width / 2f).coerceIn(
                        leftPad,
                        w - numberLayout.size.width
                    ),
                    y = (pt.y - numberLayout.size.height - 6.dp.toPx()).coerceAtLeast(0f)
                )
                drawText(textLayoutResult = numberLayout, topLeft = pill)
            }
            // X 标签：末尾必显，其余按间隔抽样
            val tickInterval = labelStep(points.size)
            val showX = index % tickInterval == 0 || index == points.size - 1
            if (showX) {
                val xLayout = measurer.measure(AnnotatedString(point.label), dateStyle, maxLines = 1)
                val pos = Offset(
                    (pt.x - xLayout.size.width / 2f).coerceIn(0f, size.width - xLayout.size.width),
                    h + 7.dp.toPx()
                )
                drawText(textLayoutResult = xLayout, topLeft = pos)
            }
        }
    }
}

// Draws a stacked bar chart: a row of coloured segments sized by value, each
// labelled with its value text when there is room, plus a content description.
@Composable
fun ReportStackedBar(
    segments: List<ReportStackSegment>,
    modifier: Modifier = Modifier,
    height: Int = 20,
) {
    // An empty list draws nothing, not even the background track.
    if (segments.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val barColor = DsColor.lineSoft
    // The segment total is the denominator for every width; each segment's share of the bar is
    // value / total.
    val total = segments.sumOf { it.value }
    // The colour is left unspecified here because each segment replaces it with a colour derived
    // from its fill.
    val labelStyle = DsType.badge.copy(color = Color.Unspecified, fontSize = DsType.sizeCaption)
    val segmentDescription = segments.joinToString("，") { "${it.label} ${it.valueText}" }
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height.dp)
                .semantics { contentDescription = "堆叠条：$segmentDescription" },
        ) {
            val w = size.width
            // Half the height as radius turns the background into a full pill shape.
            val radius = size.height / 2f
            drawRoundRect(
                color = barColor,
                topLeft = Offset.Zero,
                size = Size(w, size.height),
                cornerRadius = CornerRadius(radius),
            )
            // A zero or negative total shows only the background, which also avoids dividing by
            // zero below.
            if (total <= 0) return@Canvas
            var x = 0f
            // Segments are laid left to right at cumulative offsets: values 30 and 10 on a 400px
            // bar give widths of 300 and 100, starting at x 0 and 300.
            segments.forEach { s ->
                val sw = size.width * s.value / total
                if (sw > 0f) {
                    // Segment corners are capped at 4dp, so inner joins look nearly square while
                    // the pill background shows at the ends.
                    val corner = min(radius, 4.dp.toPx())
                    drawRoundRect(
                        color = s.color,
                        topLeft = Offset(x, 0f),
                        size = Size(sw, size.height),
                        cornerRadius = CornerRadius(corner),
                    )
                    // The label colour is derived from the segment colour by dsOnBackground, so
                    // each label can differ.
                    val labelColor = dsOnBackground(s.color)
                    val layout = measurer.measure(
                        AnnotatedString(s.valueText),
                        style = labelStyle.copy(color = labelColor),
                        maxLines = 1,
                    )
                    // Only label the segment when the text fits inside it with some padding
                    if (sw > layout.size.width + 12.dp.toPx() && layout.size.height <= size.height) {
                        // A label that fits is centred both ways inside its segment.
                        val tx = x + (sw - layout.size.width) / 2f
                        val ty = (size.height - layout.size.height) / 2f
                        drawText(layout, topLeft = Offset(tx, ty))
                    }
                }
                // x advances for every segment, including ones skipped for zero width, so
                // positions stay cumulative.
                x += sw
            }
        }
    }
}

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

    // The description lists only cells with positive minutes, giving each one's weekday label,
    // section number and average minutes.
    val summary = "热力图：" + grid.cells.filter { it.minutes > 0 }
        .joinToString("，") { "${StatsTime.weekdayLabel(it.weekday)}第${it.section}节 ${it.avgMinutes}分钟" }

    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .semantics { contentDescription = summary },
        ) {
            // 34dp on the left holds the weekday labels, 18dp at the bottom holds the section
            // numbers, and 4dp pads the top.
            val leftPad = 34.dp.toPx()
            val bottomPad = 18.dp.toPx()
            val topPad = 4.dp.toPx()
            val availW = (size.width - leftPad).coerceAtLeast(1f)
            val availH = (size.height - bottomPad - topPad).coerceAtLeast(1f)
            // Cell sizes split the free area evenly, and the counts are coerced to at least 1 so
            // that an empty grid does not divide by zero.
            val cellW = availW / grid.columns.size.coerceAtLeast(1)
            val cellH = availH / grid.rows.size.coerceAtLeast(1)
            // Each cell is shifted by half the gap and shrunk by the whole gap, which leaves a
            // 1.5dp gutter between neighbours.
            val cellGap = 1.5.dp.toPx()

            // ---- 行标签（星期）与热力单元 ----
            grid.rows.forEachIndexed { ri, day ->
                val label = textMeasurer.measure(AnnotatedString(StatsTime.weekdayLabel(day)), labelStyle, maxLines = 1)
                // Row labels are drawn at x 0 and centred vertically on their row.
                val y = topPad + ri * cellH
                val ty = y + (cellH - label.size.height) / 2f
                drawText(label, topLeft = Offset(0f, ty))

                grid.columns.forEachIndexed { ci, sec ->
                    val cell = grid.cell(day, sec) ?: return@forEachIndexed
                    // Level picks the fill opacity from five steps; 0 to 3 map directly, and any
                    // other level, including 4, uses 0.92. The legend below repeats these alphas,
                    // so the two lists must change together.
                    val alpha = when (cell.level) {
                        0 -> 0.06f
                        1 -> 0.22f
                        2 -> 0.42f
                        3 -> 0.66f
                        else -> 0.92f
                    }
                    // Cells are placed by their column and row indices, and grid.cell returning
                    // null skips that slot, leaving the background showing.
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
                    // Every cell in the column whose section equals highlightSection gets a 1.4dp
                    // outline, white in dark theme and the title colour in light.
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
                        // Only cells of level 3 or above and wider than 22dp show their average
                        // minutes, in white from level 4 up so the text stays readable on the
                        // denser fill.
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
                    // Column labels go on even indices plus the last one: 11 columns label 0, 2,
                    // …, 10, and 12 columns label 0, 2, …, 10 and 11.
                    val label = textMeasurer.measure(AnnotatedString(sec.toString()), colLabelStyle, maxLines = 1)
                    val x = leftPad + ci * cellW + (cellW - label.size.width) / 2f
                    // Section numbers sit 4dp below the last row, inside the bottom padding.
                    val y = topPad + availH + 4.dp.toPx()
                    drawText(label, topLeft = Offset(x, y))
                }
            }
        }
        // The legend row below shows the five fill levels between two end labels.
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText("少", style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            Spacer(Modifier.width(6.dp))
            // The five legend swatches share the width equally, each 1dp narrower to leave a gap,
            // and use the same alphas as cell levels 0 to 4.
            Canvas(modifier = Modifier.weight(1f).height(8.dp)) {
                val w = size.width / 5
                for (i in 0..4) {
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

// 迷你趋势折线：画出各点连线、末点圆点和末值标签，深色主题下另画一条底线。
@Composable
fun ReportSparkline(values: List<Int>, modifier: Modifier = Modifier, color: Color = DsColor.primary) {
    // At least two values are needed for a line, and this also keeps the step below from dividing
    // by zero.
    if (values.size < 2) return
    val measurer = rememberTextMeasurer()
    // The range always reaches up to at least 1 and down to at most 0, so the baseline is zero for
    // non-negative data. For [3, 5, 4], min is 0, max is 5 and range is 5.
    val max = values.max().coerceAtLeast(1)
    val min = values.min().coerceAtMost(0)
    // range is at least 1, so all-zero input draws a flat line on the bottom edge instead of
    // dividing by zero.
    val range = (max - min).coerceAtLeast(1)
    val darkTheme = DsColor.isDark
    val labelColor = DsColor.textHelper
    val labelStyle = DsType.badge.copy(color = labelColor)
    val trendText = "趋势：" + values.joinToString("、")
    Canvas(modifier = modifier.fillMaxWidth().height(34.dp).semantics { contentDescription = trendText }) {
        // Points span the full width, from x 0 to size.width.
        val step = size.width / (values.size - 1)
        fun pointAt(index: Int): Offset {
            val value = values[index]
            // In the [3, 5, 4] example, 5 reaches the top edge and 3 sits 40% of the height below
            // it.
            val normalized = (value - min).toFloat() / range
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
        // The last point always lands on the right edge, where the end dot and the label are
        // anchored.
        val last = pointAt(values.size - 1)
        drawCircle(color = color, radius = 2.6.dp.toPx(), center = last)
        // 末值标签：右端对齐末点，不超出左边界。
        val lastLabel = values.last().toString()
        val lastResult = measurer.measure(AnnotatedString(lastLabel), labelStyle)
        // The label is drawn only when it is narrower than the canvas, with its right edge on the
        // last point and its top at the canvas top.
        if (lastResult.size.width < size.width) {
            drawText(lastResult, topLeft = Offset((last.x - lastResult.size.width).coerceAtLeast(0f), 0f))
        }
        // In dark theme a faint 1dp baseline is drawn just above the bottom edge.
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
 * For example, 8 points label every point, 12 label every second, 20 every third and 30 every
 * fourth.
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
