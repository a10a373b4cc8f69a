/*
 * Draws the statistics charts with Compose: a weekday study-time bar chart, a
 * morning/afternoon/evening percentage bar, an animated semester progress ring, per-course
 * horizontal bars and an attendance composition bar. Each composable resolves DsColor and DsType
 * values and derives its scale numbers during composition, then hands them to a Canvas draw lambda
 * that only uses those captured values. All text goes through StatsTime formatting, and each chart
 * sets a contentDescription summary for screen readers. The two stacked bars share one pattern: a
 * full-width track, then segments laid left to right by a running x offset sized by value over
 * total.
 */
package com.cyrovio.schedule.compose.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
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
import com.cyrovio.schedule.core.domain.DayPart
import com.cyrovio.schedule.core.domain.insight.AttendanceCounts
import com.cyrovio.schedule.core.domain.insight.DayLoad
import com.cyrovio.schedule.core.domain.insight.PartLoad
import com.cyrovio.schedule.core.domain.insight.StatsTime

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 7 天轻量柱形图，附单行读屏摘要。
 */
@Composable
fun StatsWeekdayBarChart(
    weekdays: List<DayLoad>,
    highlightWeekday: Int?,
    modifier: Modifier = Modifier,
) {
    // Colors and text styles are resolved here, outside the Canvas lambda, so the drawing code
    // below works only with plain captured values.
    val measurer = rememberTextMeasurer()
    val primary = DsColor.primary
    val secondary = DsColor.secondary
    val lineStrong = DsColor.lineStrong
    val lineSoft = DsColor.lineSoft
    val axisLabelColor = DsColor.textPlaceholder
    val valueLabelColor = DsColor.textHelper
    val valueColor = DsColor.textBody
    val isDark = DsColor.isDark
    val axisStyle = DsType.badge.copy(
        color = axisLabelColor,
        fontSize = DsType.sizeCaption,
    )
    val weekdayStyle = DsType.badge.copy(
        color = valueLabelColor,
        fontSize = DsType.sizeCaption,
    )
    val currentWeekdayStyle = DsType.badge.copy(
        color = primary,
        fontSize = DsType.sizeCaption,
        fontWeight = FontWeight.W700,
    )
    val currentValueStyle = DsType.badge.copy(
        color = valueColor,
        fontSize = DsType.sizeCaption,
        fontWeight = FontWeight.W600,
    )
    // An empty list gives 0, which the axis logic below still turns into a non-zero half-hour
    // axis.
    val maxMinutes = weekdays.maxOfOrNull { it.minutes } ?: 0
    val maxHours = maxMinutes / 60.0
    // Picks a starting tick step in hours from the busiest day; e.g. 330 minutes is 5.5h, which
    // selects a 2h step.
    var step = when {
        maxHours <= 1.5 -> 0.5
        maxHours <= 4 -> 1.0
        maxHours <= 8 -> 2.0
        else -> 4.0
    }
    // 刻度不超过 6 格
    while (ceil(maxHours / step) > 6.0) {
        // Doubling keeps the axis at six intervals or fewer; e.g. 30h starts at step 4 (8
        // intervals), doubles to 8, and ceil(30/8) = 4 intervals.
        step *= 2.0
    }
    // Rounds the top up to a whole number of steps; 5.5h with step 2 gives 3 × 2 = 6h. When every
    // day is 0, ceil gives 0 and coerceAtLeast lifts the top to one step (0.5h).
    val axisTopHours = (ceil(maxHours / step) * step).coerceAtLeast(step)
    // Minutes form of the top, kept at least 1 so the per-bar ratio below never divides by zero.
    val axisTopMinutes = (axisTopHours * 60.0).coerceAtLeast(1.0)
    // Number of intervals; for the 6h/2h example this is 3, giving gridlines at 0, 2, 4 and 6h.
    val tickCountInt = (axisTopHours / step).toInt().coerceAtLeast(1)

    // Screen-reader text lists every day in list order as "weekday label + compact duration",
    // joined with a full-width comma.
    val summary = weekdays.joinToString("，") { day ->
        "${StatsTime.weekdayLabel(day.weekday)} ${StatsTime.formatMinutesCompact(day.minutes)}"
    }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(CHART_CARD_HEIGHT.dp)
            .semantics { contentDescription = "按星期学时：$summary" },
    ) {
        // Left padding leaves room for the hour labels, top padding for value labels above a
        // full-height bar, bottom padding for the weekday labels.
        val leftPad = 34.dp.toPx()
        val topPad = 18.dp.toPx()
        val bottomPad = 26.dp.toPx()
        val rightPad = 4.dp.toPx()
        val plotLeft = leftPad
        val plotRight = size.width - rightPad
        val plotTop = topPad
        val plotBottom = size.height - bottomPad
        // Clamped to at least 1px so the plot math stays positive on a very small canvas.
        val plotWidth = (plotRight - plotLeft).coerceAtLeast(1f)
        val plotHeight = (plotBottom - plotTop).coerceAtLeast(1f)

        // The inclusive range draws tickCountInt + 1 lines; index 0 is the baseline, drawn thicker
        // and in the stronger line color.
        for (index in 0..tickCountInt) {
            val tickHours = index * step
            // Maps hours to y from the bottom up; with a 6h top and a 150px plot, the 2h line sits
            // 50px above plotBottom.
            val y = plotBottom - (tickHours / axisTopHours * plotHeight).toFloat()
            drawLine(
                color = if (index == 0) lineStrong else lineSoft,
                start = Offset(plotLeft, y),
                end = Offset(plotRight, y),
                strokeWidth = (if (index == 0) 1.dp else 0.75.dp).toPx(),
            )
            val label = measurer.measure(
                AnnotatedString("${StatsTime.formatDecimal(tickHours, 1)}h"),
                axisStyle,
                maxLines = 1,
            )
            // The label is right-aligned 6dp left of the plot edge and vertically centered on its
            // gridline.
            drawText(
                textLayoutResult = label,
                topLeft = Offset(
                    plotLeft - 6.dp.toPx() - label.size.width,
                    y - label.size.height / 2f,
                ),
            )
        }

        // The plot is always split into seven equal slots. Each bar's column comes from its
        // position in the list, not from day.weekday.
        val slotWidth = plotWidth / 7f
        weekdays.forEachIndexed { index, day ->
            val ratio = (day.minutes / axisTopMinutes).toFloat().coerceIn(0f, 1f)
            val barHeight = plotHeight * ratio
            // A bar takes 52% of its slot but never exceeds 22dp, so it stays narrow on wide
            // screens.
            val barWidth = min(slotWidth * BAR_WIDTH_RATIO, 22.dp.toPx())
            val slotLeft = plotLeft + slotWidth * index
            val barLeft = slotLeft + (slotWidth - barWidth) / 2f
            // A highlighted day takes the primary color even when it is also the maximum. Every
            // day tied for the maximum gets the secondary color, and the maxMinutes > 0 check
            // keeps an all-zero week from marking each day as the maximum.
            val isToday = highlightWeekday != null && day.weekday == highlightWeekday
            val isMax = maxMinutes > 0 && day.minutes == maxMinutes
            val barColor = when {
                isToday -> primary
                isMax -> secondary
                else -> primary.copy(alpha = if (isDark) 0.58f else 0.32f)
            }
            // A faint full-height track is drawn in every slot, including zero-minute days, so all
            // seven columns stay visible.
            drawRoundRect(
                color = lineSoft.copy(alpha = if (isDark) 0.44f else 0.56f),
                topLeft = Offset(barLeft, plotTop),
                size = Size(barWidth, plotHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
            // Zero-minute days get neither a filled bar nor a value label.
            if (day.minutes > 0) {
                val barTop = plotBottom - barHeight
                // The filled bar is at least 3dp tall so very small values stay visible, and its
                // corner radius is capped at 5dp.
                drawRoundRect(
                    color = barColor,
                    topLeft = Offset(barLeft, barTop),
                    size = Size(barWidth, max(barHeight, 3.dp.toPx())),
                    cornerRadius = CornerRadius(min(barWidth / 2f, 5.dp.toPx())),
                )
                val value = measurer.measure(
                    AnnotatedString(StatsTime.formatDecimal(day.minutes / 60.0, 1)),
                    currentValueStyle,
                    maxLines = 1,
                )
                val valueLeft = barLeft + (barWidth - value.size.width) / 2f
                // The value label sits 2dp above the bar but is clamped to y = 0, so a full-height
                // bar's label isn't pushed off the canvas.
                val valueTop = max(barTop - value.size.height - 2.dp.toPx(), 0f)
                drawText(
                    textLayoutResult = value,
                    topLeft = Offset(valueLeft, valueTop),
                )
            }
            // The highlighted day's label uses the bold primary style; the others use the helper
            // color.
            val label = measurer.measure(
                AnnotatedString(StatsTime.weekdayLabel(day.weekday)),
                if (isToday) currentWeekdayStyle else weekdayStyle,
                maxLines = 1,
            )
            val labelLeft = slotLeft + (slotWidth - label.size.width) / 2f
            val labelTop = plotBottom + 7.dp.toPx()
            drawText(
                textLayoutResult = label,
                topLeft = Offset(labelLeft, labelTop),
            )
        }
    }
}

/**
 * Fraction of each weekday slot that a bar may fill before the 22dp cap applies.
 */
private const val BAR_WIDTH_RATIO = 0.52f

/**
 * 细宽横向百分比条，按上午 / 下午 / 晚上分段，中午计入下午。
 */
@Composable
fun StatsPartStackedBar(
    parts: List<PartLoad>,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    val lineSoft = DsColor.lineSoft
    // Each part's minutes come from the first matching entry. A missing part counts as 0, and any
    // later duplicate is ignored.
    val morning = parts.firstOrNull { it.part == DayPart.MORNING }?.minutes ?: 0
    val noon = parts.firstOrNull { it.part == DayPart.NOON }?.minutes ?: 0
    val afternoon = parts.firstOrNull { it.part == DayPart.AFTERNOON }?.minutes ?: 0
    val evening = parts.firstOrNull { it.part == DayPart.EVENING }?.minutes ?: 0
    // Noon minutes are merged into the afternoon segment, so the bar has three segments although
    // four parts are read.
    val afternoonTotal = afternoon + noon
    val segments = listOf(
        StatsPartSegment("上午", morning, DsColor.primary, dsOnBackground(DsColor.primary)),
        StatsPartSegment("下午", afternoonTotal, DsColor.secondary, dsOnBackground(DsColor.secondary)),
        StatsPartSegment("晚上", evening, DsColor.tertiary, dsOnBackground(DsColor.tertiary)),
    )
    // Total of the three segments; it equals the sum of all four parts because noon is folded into
    // the afternoon.
    val total = morning + afternoonTotal + evening
    // Color.Unspecified is only a base; each segment's label copies this style with its own text
    // color.
    val percentStyle = DsType.badge.copy(color = Color.Unspecified, fontSize = DsType.sizeCaption)
    val summary = "时段分布：${segments.joinToString("，") { "${it.label} ${StatsTime.formatMinutesCompact(it.minutes)}" }}"
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .semantics { contentDescription = summary },
        ) {
            val barHeight = size.height
            val barRadius = CornerRadius(barHeight / 2f)
            drawRoundRect(color = lineSoft, size = size, cornerRadius = barRadius)
            // With no minutes at all, only the empty track is drawn.
            if (total <= 0) return@Canvas
            var x = 0f
            segments.forEach { segment ->
                val segmentWidth = size.width * segment.minutes / total
                if (segmentWidth > 0f) {
                    drawRoundRect(
                        color = segment.color,
                        topLeft = Offset(x, 0f),
                        size = Size(segmentWidth, barHeight),
                        cornerRadius = CornerRadius(min(barRadius.x, 4.dp.toPx())),
                    )
                    val label = measurer.measure(
                        AnnotatedString(StatsTime.percent(segment.minutes, total)),
                        percentStyle.copy(color = segment.textColor),
                        maxLines = 1,
                    )
                    // The percentage is drawn only if it fits inside the segment with 12dp to
                    // spare and is no taller than the bar; otherwise that segment shows only
                    // color.
                    if (segmentWidth > label.size.width + 12.dp.toPx() && label.size.height <= barHeight) {
                        drawText(
                            textLayoutResult = label,
                            topLeft = Offset(
                                x = x + (segmentWidth - label.size.width) / 2f,
                                y = (barHeight - label.size.height) / 2f,
                            ),
                        )
                    }
                }
                // Zero-width segments still pass through here and add nothing, so later segments
                // start right after the last visible one.
                x += segmentWidth
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Legend entries share the row width equally through weight(1f) and show hours to one
            // decimal plus the percentage share.
            segments.forEach { segment ->
                StatsLegendItem(
                    color = segment.color,
                    label = segment.label,
                    value = "${StatsTime.formatDecimal(segment.minutes / 60.0, 1)}h · ${StatsTime.percent(segment.minutes, total)}",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun StatsSemesterRing(
    progress: Float,
    currentWeek: Int?,
    totalWeeks: Int,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps the ring sweep within one full turn and the displayed percent within 0..100.
    val target = progress.coerceIn(0f, 1f)
    // The remembered Animatable starts at 0, so the ring fills from empty the first time it is
    // shown.
    val animatedProgress = remember { Animatable(0f) }
    val primary = DsColor.primary
    val secondary = DsColor.secondary
    val lineSoft = DsColor.lineSoft
    val labelColor = DsColor.textHelper
    val summary = buildString {
        append("学期进度 ")
        append(StatsTime.formatDecimal(target * 100.0, 1))
        append('%')
        if (currentWeek != null) append("，第 $currentWeek 周，共 $totalWeeks 周")
    }
    // Keyed on target, so a new progress value restarts the 720ms tween from the ring's current
    // position rather than from 0.
    LaunchedEffect(target) {
        animatedProgress.animateTo(
            targetValue = target,
            animationSpec = tween(durationMillis = 720),
        )
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = summary },
        ) {
            val stroke = 9.dp.toPx()
            // The stroke is centered on the path, so subtracting one stroke width keeps the ring
            // inside the smaller side of the canvas.
            val radius = (min(size.width, size.height) - stroke) / 2f
            drawCircle(
                color = lineSoft,
                radius = radius,
                style = Stroke(width = stroke),
            )
            // The sweep follows the animated value, while the center text below shows the final
            // target right away.
            val sweep = animatedProgress.value * 360f
            // A start angle of -90° is 12 o'clock; a positive sweep runs clockwise.
            drawArc(
                color = primary,
                startAngle = -90f,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(size.width / 2f - radius, size.height / 2f - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The end dot is skipped below about 1.44° of sweep, where it would sit on the rounded
            // start cap.
            if (animatedProgress.value > 0.004f) {
                // Converts the arc end to radians; a progress of 0.25 gives 0 rad, which puts the
                // dot at 3 o'clock.
                val angle = Math.toRadians((-90.0 + animatedProgress.value * 360.0))
                val center = Offset(size.width / 2f, size.height / 2f)
                val dot = Offset(
                    x = center.x + cos(angle).toFloat() * radius,
                    y = center.y + sin(angle).toFloat() * radius,
                )
                drawCircle(
                    color = secondary,
                    radius = stroke * 0.34f,
                    center = dot,
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            DsText(
                text = "${StatsTime.formatDecimal(target * 100.0, 1)}%",
                style = DsType.pageTitle,
                maxLines = 1,
            )
            DsText(
                text = "学期进度",
                style = DsType.badge.copy(color = labelColor),
                maxLines = 1,
            )
            // Without a current week, the week line and its spacer are omitted, and the summary
            // omits the week clause too.
            if (currentWeek != null) {
                Spacer(Modifier.height(2.dp))
                DsText(
                    text = "第 $currentWeek / $totalWeeks 周",
                    style = DsType.badge.copy(color = primary, fontWeight = FontWeight.W600),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 课程学时横向条形，顶部标出 0 与最大值刻度。
 */
@Composable
fun StatsCourseBars(
    items: List<StatsCourseBarItem>,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, not even the axis header.
    if (items.isEmpty()) return
    // The largest course sets the full bar width; it is clamped to 1 minute so all-zero input does
    // not divide by zero.
    val maxMinutes = items.maxOf { it.minutes }.coerceAtLeast(1)
    val trackColor = DsColor.lineSoft
    val axisStyle = DsType.badge.copy(
        color = DsColor.textPlaceholder,
        fontSize = DsType.sizeCaption,
    )
    val nameStyle = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600)
    val valueStyle = DsType.badge.copy(color = DsColor.textBody, fontWeight = FontWeight.W700)
    val shareStyle = DsType.badge.copy(color = DsColor.textHelper)
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText(text = "0", style = axisStyle, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // The right axis label is the maximum in hours, so every bar below is scaled against
            // this value.
            DsText(
                text = "${StatsTime.formatDecimal(maxMinutes / 60.0, 1)}h",
                style = axisStyle,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(8.dp))
        items.forEachIndexed { index, item ->
            if (index > 0) Spacer(Modifier.height(13.dp))
            // The dot and bar use the border color of the course palette entry chosen by
            // colorIndex.
            val accent = DsColor.course(item.colorIndex).border
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(accent),
                )
                Spacer(Modifier.width(7.dp))
                DsText(
                    text = item.courseName,
                    style = nameStyle,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                Spacer(Modifier.width(8.dp))
                DsText(
                    text = StatsTime.formatMinutesCompact(item.minutes),
                    style = valueStyle,
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                DsText(
                    text = "· ${item.shareText}",
                    style = shareStyle,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(6.dp))
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .semantics {
                        contentDescription = "${item.courseName} ${StatsTime.formatMinutesCompact(item.minutes)}"
                    },
            ) {
                val radius = CornerRadius(size.height / 2f)
                drawRoundRect(color = trackColor, size = size, cornerRadius = radius)
                // The fill is relative to the largest course; with a 240-minute maximum, a
                // 60-minute course fills a quarter of the width.
                val filled = size.width * (item.minutes.toFloat() / maxMinutes)
                if (filled > 0f) {
                    drawRoundRect(
                        color = accent,
                        size = Size(max(filled, 4.dp.toPx()), size.height),
                        cornerRadius = radius,
                    )
                }
            }
        }
    }
}


/**
 * 出勤结构水平堆叠条 + 5 段图例数量。
 */
@Composable
fun StatsAttendanceBar(
    counts: AttendanceCounts,
    modifier: Modifier = Modifier,
) {
    val trackColor = DsColor.lineSoft
    val segments = listOf(
        StatsCountSegment("出勤", counts.present, DsColor.success),
        StatsCountSegment("迟到", counts.late, DsColor.warning),
        StatsCountSegment("线上", counts.online, DsColor.info),
        StatsCountSegment("请假", counts.leave, DsColor.textPlaceholder),
        StatsCountSegment("旷课", counts.absent, DsColor.error),
    )
    // Segment widths are shares of counts.total, not of a sum computed here.
    val total = counts.total
    val summary = "出勤构成：${segments.joinToString("，") { "${it.label} ${it.count} 次" }}"
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp)
                .semantics { contentDescription = summary },
        ) {
            val radius = CornerRadius(size.height / 2f)
            drawRoundRect(color = trackColor, size = size, cornerRadius = radius)
            // A zero total leaves only the grey track; the legend below still lists all five
            // counts.
            if (total <= 0) return@Canvas
            var x = 0f
            segments.forEach { segment ->
                val width = size.width * segment.count / total
                if (width > 0f) {
                    drawRoundRect(
                        color = segment.color,
                        topLeft = Offset(x, 0f),
                        size = Size(width, size.height),
                        cornerRadius = CornerRadius(min(radius.x, 3.dp.toPx())),
                    )
                }
                // The running offset lays the five segments end to end in the listed order.
                x += width
            }
        }
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Five equal-width legend columns show each label with its raw count.
            segments.forEach { segment ->
                StatsLegendItem(
                    color = segment.color,
                    label = segment.label,
                    value = segment.count.toString(),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Fixed height in dp of the weekday bar chart canvas.
 */
private const val CHART_CARD_HEIGHT = 196

/**
 * One segment of the day-part bar; textColor comes from dsOnBackground of the fill color and is
 * used for the percentage drawn on top of it.
 */
private data class StatsPartSegment(
    val label: String,
    val minutes: Int,
    val color: Color,
    val textColor: Color,
)

/**
 * One attendance segment; its width is count over the attendance total, and the legend shows the
 * same count.
 */
private data class StatsCountSegment(
    val label: String,
    val count: Int,
    val color: Color,
)
