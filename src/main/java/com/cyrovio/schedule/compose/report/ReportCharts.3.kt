package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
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

// Line chart: lays out its axis labels and draws its grid, area, line, points and labels.
@Composable
fun ReportLineChart(
    points: List<ReportLinePoint>,
    modifier: Modifier = Modifier,
    height: Int = 200,
    unit: String = "h"
) {
    // maxOf throws on an empty list, so an empty chart draws nothing.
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

    val rawMaxHours = points.maxOf { it.value }.toDouble()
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
    // Rounding up to a whole step gives the axis top; the floor of one step keeps it above zero
    // when every value is zero, so later divisions by maxAxisHours stay finite. Example: max 30
    // starts at step 4, needs 8 intervals, widens to step 8, giving axis 32 with 4 steps.
    val maxAxisHours = (ceil(rawMaxHours / stepHours) * stepHours).coerceAtLeast(stepHours)
    val ySteps = (maxAxisHours / stepHours).toInt().coerceAtLeast(1)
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
        val leftPad = 34.dp.toPx()
        val rightPad = 4.dp.toPx()
        val topPad = 18.dp.toPx()
        val bottomPad = 26.dp.toPx()
        // w is the plot's right edge and h its baseline y, not sizes.
        val w = size.width - rightPad
        val h = size.height - bottomPad
        val plotW = (w - leftPad).coerceAtLeast(1f)
        val plotH = (h - topPad).coerceAtLeast(1f)
        // A single point sits at leftPad; xStep is never multiplied by a nonzero index.
        val xStep = if (points.size > 1) plotW / (points.size - 1) else plotW

        fun pointAt(index: Int): Offset {
            // Values below zero are pinned to the baseline.
            val ratio = (points[index].value / maxAxisHours).coerceIn(0.0, 1.0)
            return Offset(leftPad + xStep * index, (h - ratio * plotH).toFloat())
        }

        // Grid + Y 轴刻度（短横线对齐，文字水平）
        for (i in 0..ySteps) {
            val hours = i * stepHours
            // The top step reaches maxAxisHours, which lands exactly on topPad.
            val y = h - (hours / maxAxisHours * plotH).toFloat()
            drawLine(
                color = if (i == 0) grid else gridSoft,
                start = Offset(leftPad, y),
                end = Offset(w, y),
                strokeWidth = if (i == 0) 1.dp.toPx() else 0.75.dp.toPx()
            )
            val labelText = StatsTime.formatDecimal(hours, 1) + unit
            val axisLabel = measurer.measure(AnnotatedString(labelText), axisStyle, maxLines = 1)
            // Right-aligned 6dp left of the plot and centred on its grid line.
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
        // Every point from the first projected one onward belongs to the dashed tail, even if a
        // later point is not projected.
        val solidUntil = if (firstProjectedIdx < 0) points.size else firstProjectedIdx

        // 实线区域（含渐变）
        if (solidUntil > 1) {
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
            for (i in solidUntil until points.size) {
                val prev = pointAt(i)
                // The last point has no successor, so its dashes collapse onto the point itself.
                val next = if (i + 1 < points.size) pointAt(i + 1) else prev
                // 虚线用短线段模拟 dash
                val segments = 6
                // With six slices, s = 0, 2, 4 draws dashes over 0–1/6, 2/6–3/6 and 4/6–5/6 of
                // each segment, leaving gaps between them.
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
            val isExtreme = index == 0 || index == points.size - 1
            drawCircle(
                color = if (point.projected) amber else primary,
                radius = 3.2.dp.toPx(),
                center = pt
            )
            val showNumber = isExtreme || point.projected
            if (showNumber) {
                val font = StatsTime.formatDecimal(point.value / 60.0, 1)
                val numberLayout = measurer.measure(AnnotatedString(font), pointStyle, maxLines = 1)
                // Kept within the plot horizontally and never above the canvas top.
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
                // Centred under the point, kept on the canvas, set 7dp below the baseline.
                val pos = Offset(
                    (pt.x - xLayout.size.width / 2f).coerceIn(0f, size.width - xLayout.size.width),
                    h + 7.dp.toPx()
                )
                drawText(textLayoutResult = xLayout, topLeft = pos)
            }
        }
    }
}
