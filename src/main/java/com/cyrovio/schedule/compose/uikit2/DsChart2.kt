/*
 * Draws six small chart widgets with Compose Canvas and layout primitives, each from plain data
 * plus a few visual parameters. The bar chart, sparkline and heat strip compute a normalising
 * maximum and a text summary inside remember blocks keyed on their inputs, then map each value to
 * pixel coordinates during the draw pass. Every widget's root node carries dsA11y with a chart or
 * progress role, and the bar chart, heat strip and captioned ring chart also show their summary as
 * a Caption line built by the script from LocalDsA11y. formatChartNumber is shared by the labels
 * and the summaries so that numbers print with at most one decimal.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.TypeRole

// ═══════════════════════════════════════════════════════════════
// 数据可视化 Charts（DsBarChart2 / DsRingChart2 / DsSparkline2 / DsHeatStrip2 / DsLegend2 / DsProgressBar2）
//
// 纯 Canvas 自绘，不引第三方图表库。
//
// 可访问性：每个图表根节点带 dsA11y(role, name, value = 关键数据)；
// 柱状图 / 热力图（以及带 centerCaption 的环形图）另用 Caption 文本输出图表摘要。
// ═══════════════════════════════════════════════════════════════

/**
 * DsBarChart — 自绘柱状图（单组柱子，最常用形态）。
 *
 * 数据投影：把 [points] 按 max(value) 归一化到 plot 高度；X 轴等距；
 * 每根柱优先用数据点自身颜色，否则用主色。
 *
 * @param points 数据点；空时不画柱，摘要为 "暂无数据"。
 * @param height 图表整体高度（含 X 轴标签行）。
 * @param maxValue 归一化上限；为 null 时取数据最大值。
 */
@Composable
fun DsBarChart2(
    points: List<DsChartPoint>,
    modifier: Modifier = Modifier,
    height: Dp = 140.dp,
    unit: String = "",
    maxValue: Float? = null,
) {
    // The measurer is remembered across recompositions and handed to drawBarChart, which measures
    // each label to centre it before drawing.
    val textMeasurer = rememberTextMeasurer()
    val script = LocalDsA11y.current.script
    // The elvis binds before coerceAtLeast, so a caller's maxValue is used unclamped, while the
    // fallback, the largest point value, is floored at 0.0001 so the division in drawBarChart
    // never divides by zero; with all values at 0 every ratio comes out 0.
    val max = remember(points, maxValue) {
        maxValue ?: (points.maxOfOrNull { it.value } ?: 0f).coerceAtLeast(0.0001f)
    }
    val summary = remember(points, unit) {
        if (points.isEmpty()) "暂无数据"
        else {
            // The total is accumulated as Double to limit float rounding over many points, and
            // unit is placed in front of each number in the summary text.
            val total = points.sumOf { it.value.toDouble() }.toFloat()
            // The non-null assertion cannot fail because the empty list is handled in the branch
            // above; on ties maxByOrNull returns the first point with that value.
            val top = points.maxByOrNull { it.value }!!
            "共 $unit${formatChartNumber(total)}，最高的是${top.label} $unit${formatChartNumber(top.value)}"
        }
    }
    // mergeDescendants folds the canvas and the caption into one accessibility node whose value is
    // the summary.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .dsA11y(role = A11yRole.Chart, name = "柱状图", value = summary, mergeDescendants = true),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Theme colours are read here in the composable scope and passed into the draw lambda as
        // plain Color values.
        val barColor = DsColor.primary
        val labelColor = DsColor.textHelper
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            drawBarChart(points, max, textMeasurer, unit, barColor, labelColor)
        }
        Spacer(Modifier.height(DsSpace.xs))
        DsText2(
            text = script.chartSummary("柱状图", summary),
            role = TypeRole.Caption,
            maxLines = 2,
            color = DsColor.textHelper,
        )
    }
}

private fun DrawScope.drawBarChart(
    points: List<DsChartPoint>,
    max: Float,
    textMeasurer: TextMeasurer,
    unit: String,
    barColor: Color,
    labelColor: Color,
) {
    // Empty input draws nothing, leaving only the caption with the empty-data summary.
    if (points.isEmpty()) return
    // Reserves 18dp at the bottom for X-axis labels and 16dp at the top for value labels; at 140dp
    // height the plot band is 106dp, and a canvas shorter than 34dp draws nothing.
    val plotH = size.height - 18.dp.toPx() - 16.dp.toPx() // 留出底部 X 轴标签行与顶部数值标签
    if (plotH <= 0) return
    val n = points.size
    // Each point gets an equal slot; the bar takes 52% of it, capped at 28dp. For example, 360px
    // across 6 points at density 1 gives 60px slots and bars of min(31.2, 28) = 28px.
    val slotW = size.width / n
    val barW = minOf(slotW * 0.52f, 28.dp.toPx())
    // Dividing the bar width by 2.4 leaves the corners just short of a full semicircle.
    val corner = CornerRadius(barW / 2.4f)
    points.forEachIndexed { i, p ->
        val ratio = (p.value / max).coerceIn(0f, 1f)
        // Values above max or below zero are clamped into the plot, and any positive value gets at
        // least 2dp so tiny values stay visible, while zero or negative values draw no bar.
        val barH = maxOf(ratio * plotH, if (p.value > 0f) 2.dp.toPx() else 0f)
        val x = i * slotW + (slotW - barW) / 2f
        // Y grows downward, so the top edge sits below the 16dp label band by the unused part of
        // the plot, and every bar shares the baseline at 16dp plus plotH.
        val y = 16.dp.toPx() + (plotH - barH)
        drawRoundRect(
            color = p.color ?: barColor,
            topLeft = Offset(x, y),
            size = Size(barW, barH),
            cornerRadius = corner,
        )
        // 数值标签（柱顶）
        if (p.value > 0f) {
            val text = formatChartNumber(p.value)
            val measured = textMeasurer.measure(text, TextStyle(color = labelColor, fontSize = 10.sp))
            val tx = x + (barW - measured.size.width) / 2f
            // The value label's top is 14dp above the bar top (16dp up, 2dp back), which fits
            // inside the reserved band even for a full-height bar.
            val ty = y - 16.dp.toPx() + 2.dp.toPx()
            drawText(textMeasurer, text, Offset(tx, ty), TextStyle(color = labelColor, fontSize = 10.sp))
        }
        // X 轴标签
        val labelMeasured = textMeasurer.measure(p.label, TextStyle(color = labelColor, fontSize = 10.sp))
        // Labels are centred in their slot rather than on the bar, and a label wider than its slot
        // spills into its neighbours.
        val lx = i * slotW + (slotW - labelMeasured.size.width) / 2f
        // The label row starts 16dp above the bottom edge, 2dp into the 18dp reserved band.
        val ly = size.height - 18.dp.toPx() + 2.dp.toPx()
        drawText(textMeasurer, p.label, Offset(lx, ly), TextStyle(color = labelColor, fontSize = 10.sp))
    }
}

/**
 * DsRingChart — 自绘环形图。
 *
 * 底轨用 [trackColor] 画整圈，进度弧用 [progressColor] 从顶部顺时针画。中央叠加双行数字
 * （[centerText] 大号 Numeric + [centerCaption] Caption）。
 *
 * @param progress 0f..1f（外部归一化）。
 * @param size 外径（默认 120.dp）。
 * @param thickness 环厚度（默认 12.dp）。
 * @param centerText 中央大字（如 "87.5%"）。
 * @param centerCaption 中央辅助说明（如 "年级排名"）。
 */
@Composable
fun DsRingChart2(
    progress: Float,
    modifier: Modifier = Modifier,
    size: Dp = 120.dp,
    thickness: Dp = 12.dp,
    centerText: String? = null,
    centerCaption: String? = null,
    trackColor: Color = DsColor.bgPress,
    progressColor: Color = DsColor.primary,
) {
    val script = LocalDsA11y.current.script
    // Out-of-range progress is clamped, and the percentage truncates toward zero, so 0.875 reads
    // as 87%.
    val p = progress.coerceIn(0f, 1f)
    val summary = "${(p * 100).toInt()}%"
    Box(
        modifier = modifier
            .size(size)
            .dsA11y(role = A11yRole.Chart, name = "环形进度", value = summary, mergeDescendants = true),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            val strokePx = thickness.toPx()
            // The stroke is centred on the arc path, so insetting the bounds by half the stroke
            // keeps the ring inside the canvas; 120dp with a 12dp stroke gives a 108dp arc box
            // offset by 6dp.
            val topLeft = Offset(strokePx / 2f, strokePx / 2f)
            val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            // 底轨
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            // 进度弧（从 -90° 起顺时针）
            if (p > 0f) {
                // Sweep starts at -90 degrees (twelve o'clock) and runs clockwise for p times 360;
                // the round caps extend slightly past both ends.
                drawArc(
                    color = progressColor,
                    startAngle = -90f,
                    sweepAngle = p * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
        }
        // The centre texts are layered over the canvas by the Box's centre alignment, and either
        // line is omitted when its text is null.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (centerText != null) DsText2(text = centerText, role = TypeRole.Numeric, maxLines = 1)
            if (centerCaption != null) {
                DsText2(
                    text = centerCaption,
                    role = TypeRole.Caption,
                    maxLines = 1,
                    color = DsColor.textHelper,
                )
            }
        }
    }
    // This caption is emitted after the Box, as a sibling in the caller's layout rather than
    // inside the ring, and only when centerCaption is set; a null centerText is passed as an empty
    // string.
    if (centerCaption != null) {
        DsText2(
            text = script.chartSummary("环形进度", centerText ?: "", centerCaption),
            role = TypeRole.Caption,
            maxLines = 2,
            color = DsColor.textHelper,
            modifier = Modifier.padding(top = DsSpace.xs),
        )
    }
}

/**
 * DsSparkline — 折线趋势 mini chart。无坐标轴、无文字；用调用方 [color] 画线，
 * 末端画实心点。
 */
@Composable
fun DsSparkline2(
    values: List<Float>,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    color: Color = DsColor.primary,
) {
    val script = LocalDsA11y.current.script
    // The summary compares only the first and last values, and zero change counts as a rise; [3,
    // 1, 5] reads as from 3 to 5, rising by 2.
    val summary = remember(values) {
        when {
            values.isEmpty() -> "暂无数据"
            else -> {
                val first = values.first()
                val last = values.last()
                val trend = if (last - first >= 0f) "上升 ${formatChartNumber(last - first)}" else "下降 ${formatChartNumber(-(last - first))}"
                "从 ${formatChartNumber(first)} 变为 ${formatChartNumber(last)}，$trend"
            }
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .dsA11y(role = A11yRole.Chart, name = "趋势线", value = script.chartSummary("趋势线", summary), mergeDescendants = true),
    ) {
        // A line needs two points, and xStep divides by values.size minus 1, so fewer than two
        // values leave the canvas blank.
        if (values.size < 2) return@Canvas
        val min = values.min()
        val max = values.max()
        // The range floor avoids dividing by zero when all values are equal; the whole line then
        // lies flat at the bottom margin.
        val rng = (max - min).coerceAtLeast(0.0001f)
        val xStep = size.width / (values.size - 1)
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * xStep
            // Maps min to height minus 2dp and max to 2dp, keeping a 2dp margin top and bottom; at
            // 40dp height y spans 2 to 38dp.
            val y = size.height - ((v - min) / rng) * (size.height - 4.dp.toPx()) - 2.dp.toPx()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
        )
        // 末端实心点
        val lastX = xStep * (values.size - 1)
        // The same mapping is repeated for the last value so the dot lands exactly on the line's
        // end.
        val lastY = size.height - ((values.last() - min) / rng) * (size.height - 4.dp.toPx()) - 2.dp.toPx()
        drawCircle(color = color, radius = 3.dp.toPx(), center = Offset(lastX, lastY))
    }
}

/**
 * DsHeatStrip — 日程密度热力条（"天 × 时段"格栅）。每格颜色 alpha 体现密度。
 *
 * @param cells 二维数组 [row=天][col=时段]，每格密度值（按全表最大值归一化）。
 * @param rowLabels 行标签（如 ["周一","周二","周三","周四","周五"]）；不足的行不显示标签。
 * @param cellSize 格子边长（默认 18.dp）。
 * @param gap 格子间距（默认 3.dp）。
 */
@Composable
fun DsHeatStrip2(
    cells: List<List<Float>>,
    modifier: Modifier = Modifier,
    rowLabels: List<String> = emptyList(),
    cellSize: Dp = 18.dp,
    gap: Dp = 3.dp,
) {
    val script = LocalDsA11y.current.script
    // The table-wide maximum is floored at 0.0001, and an empty table falls back to 1.
    val maxV = remember(cells) { cells.flatten().maxOrNull()?.coerceAtLeast(0.0001f) ?: 1f }
    // Only cells strictly greater than zero count as filled.
    val filledCells = remember(cells) { cells.sumOf { row -> row.count { it > 0f } } }
    val summary = remember(cells, filledCells) {
        // The day count is the number of rows, whatever their length.
        val totalDays = cells.size
        "共 $totalDays 天，$filledCells 个时段有课"
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .dsA11y(role = A11yRole.Chart, name = "课表热力图", value = summary, mergeDescendants = true),
    ) {
        cells.forEachIndexed { ri, row ->
            Row(
                modifier = Modifier.padding(bottom = gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 行标签
                if (ri < rowLabels.size) {
                    // Rows past the end of rowLabels get neither label nor spacer, so their cells
                    // start further left than the labelled rows.
                    DsText2(
                        text = rowLabels[ri],
                        role = TypeRole.Caption,
                        maxLines = 1,
                        color = DsColor.textHelper,
                        modifier = Modifier.width(34.dp),
                    )
                    Spacer(Modifier.width(DsSpace.xs))
                }
                row.forEach { v ->
                    val ratio = (v / maxV).coerceIn(0f, 1f)
                    // Zero or negative cells use the track colour; positive cells map to alpha
                    // 0.25 to 1.0, so v = 2 with maxV = 8 gives ratio 0.25 and alpha 0.4375.
                    val cellColor = when {
                        v <= 0f -> DsColor.bgPress
                        else -> DsColor.primary.copy(alpha = 0.25f + 0.75f * ratio)
                    }
                    // The end padding inside a cellSize box leaves cellSize minus gap for the
                    // canvas, giving gap spacing between columns, while the Row's bottom padding
                    // spaces the rows.
                    Box(
                        modifier = Modifier
                            .size(cellSize)
                            .padding(end = gap),
                    ) {
                        Canvas(Modifier.size(cellSize - gap)) {
                            // With no size given, the rounded rect fills the whole cell canvas.
                            drawRoundRect(
                                color = cellColor,
                                cornerRadius = CornerRadius(4.dp.toPx()),
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(DsSpace.xs))
        DsText2(
            text = script.chartSummary("课表热力图", summary),
            role = TypeRole.Caption,
            maxLines = 2,
            color = DsColor.textHelper,
        )
    }
}

/**
 * DsLegend — 两列图例，按行排列。
 *
 * @param items 图例项（每项带颜色点 + 标签 + 可选值）。
 */
@Composable
fun DsLegend2(
    items: List<DsLegendItem>,
    modifier: Modifier = Modifier,
) {
    // Each item contributes its label and, when present, its value after a space, joined with a
    // full-width comma.
    val summary = items.joinToString("，") { "${it.label}${it.value?.let { v -> " $v" } ?: ""}" }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .dsA11y(role = A11yRole.Chart, name = "图例", value = summary, mergeDescendants = true),
    ) {
        // Items are laid out two per row, and weight 1 on each gives both columns equal width.
        items.chunked(2).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DsSpace.xxs),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(DsSpace.md),
            ) {
                row.forEach { item ->
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .background(item.color, CircleShape),
                        )
                        Spacer(Modifier.width(DsSpace.xs))
                        DsText2(
                            text = if (item.value != null) "${item.label} ${item.value}" else item.label,
                            role = TypeRole.Caption,
                            maxLines = 1,
                            color = DsColor.textBody,
                        )
                    }
                }
                // 占位：行不足 2 项时补空 Box 保持对齐
                repeat(2 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * DsProgressBar — 自绘线性进度条，颜色/高度可调。
 */
@Composable
fun DsProgressBar2(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    color: Color = DsColor.primary,
    trackColor: Color = DsColor.bgPress,
) {
    val p = progress.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .dsA11y(role = A11yRole.ProgressIndicator, name = "进度", value = "${(p * 100).toInt()}%", mergeDescendants = true),
    ) {
        Canvas(Modifier.fillMaxWidth().height(height)) {
            // A radius of half the height gives pill-shaped ends on both the track and the fill.
            val rad = CornerRadius(size.height / 2f)
            drawRoundRect(color = trackColor, cornerRadius = rad)
            if (p > 0f) {
                // The fill's width is the full width scaled by the clamped progress, drawn from
                // the left edge over the track.
                drawRoundRect(
                    color = color,
                    size = Size(size.width * p, size.height),
                    cornerRadius = rad,
                )
            }
        }
    }
}

// 四舍五入到一位小数；整数不带小数点。用于图表数字标签。
fun formatChartNumber(value: Float): String {
    // Scales by ten and rounds half up to an Int, so 2.46 becomes 25 and -1.25 becomes -12.
    val rounded = Math.round(value * 10f)
    // Whole tenths print as integers; otherwise the sign is written separately because integer
    // division drops it for values between -1 and 0, so -3 prints as -0.3 and 25 as 2.5.
    return if (rounded % 10 == 0) (rounded / 10).toString()
    else "${if (rounded < 0) "-" else ""}${kotlin.math.abs(rounded) / 10}.${kotlin.math.abs(rounded) % 10}"
}
