/*
 * Draws report charts on a Compose Canvas: an animated progress ring with centred text, and a
 * donut built from proportional segment arcs. A private helper maps one line-chart point to canvas
 * coordinates. The ring keeps its own remembered Animatable and re-animates whenever the clamped
 * progress changes. The donut is computed fresh from its segments on each draw.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import kotlin.math.cos
import kotlin.math.sin

/**
 * Spaces points evenly by stepX along x and scales y from bottom upward by value/maxValue. For
 * example, value 5, maxValue 10, chartH 100 and bottom 120 give y = 70.
 */
private fun reportLineChartPointAt(
    values: List<ReportLinePoint>,
    maxValue: Double,
    left: Float,
    stepX: Float,
    bottom: Float,
    chartH: Float,
    i: Int,
): Offset {
    val ratio = values[i].value / maxValue
    return Offset(left + stepX * i, bottom - (ratio * chartH).toFloat())
}
@Composable
fun ReportRingChart(
    progress: Float,
    centerValue: String,
    centerLabel: String,
    modifier: Modifier = Modifier,
    caption: String = "",
    accent: Color = DsColor.primary,
) {
    // Clamping keeps the sweep within one full turn, so 1.3 draws as a complete ring and -0.2 as
    // an empty one.
    val safeProgress = progress.coerceIn(0f, 1f)
    // Starting at 0 makes the first composition sweep up from empty rather than appear already
    // filled.
    val animProgress = remember { Animatable(0f) }
    val trackColor = DsColor.lineSoft
    val centerBgColor = DsColor.secondary
    // Keyed on the clamped value, so a new progress restarts the 720 ms tween from wherever the
    // animation currently is.
    LaunchedEffect(safeProgress) {
        animProgress.animateTo(safeProgress, animationSpec = tween(720))
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = 9f.dp.toPx()
            // Subtracting the stroke keeps its outer half inside the canvas, since a stroke is
            // centred on the radius.
            val radius = (size.minDimension - stroke) / 2f
            drawCircle(
                color = trackColor,
                radius = radius,
                style = Stroke(width = stroke),
            )
            // A start angle of -90 puts the arc's origin at twelve o'clock, and it grows
            // clockwise.
            val sweep = 360f * animProgress.value
            drawArc(
                color = accent,
                startAngle = -90f,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(size.width / 2f - radius, size.height / 2f - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Below this tiny threshold the arc is essentially invisible, so the tip dot is
            // skipped.
            if (animProgress.value > 0.004f) {
                // Matches the arc's end angle. Progress 0.25 gives 0 radians, placing the tip at
                // (cx + radius, cy).
                val endAngle = Math.toRadians((-90.0 + 360.0 * animProgress.value))
                val cx = size.width / 2f
                val cy = size.height / 2f
                val tipX = cx + radius * cos(endAngle).toFloat()
                val tipY = cy + radius * sin(endAngle).toFloat()
                drawCircle(
                    color = centerBgColor,
                    radius = stroke * 0.34f,
                    center = Offset(tipX, tipY),
                )
            }
        }
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DsText(
                text = centerValue,
                style = DsType.pageTitle,
                maxLines = 1,
            )
            DsText(
                text = centerLabel,
                style = DsType.badge.copy(color = DsColor.textHelper),
                maxLines = 1,
            )
            // The spacer and caption are added only for a non-blank caption, so the text block
            // stays compact without one.
            if (caption.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                DsText(
                    text = caption,
                    style = DsType.badge.copy(color = accent, fontWeight = FontWeight.W600),
                    maxLines = 1,
                )
            }
        }
    }
}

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
    // An empty list renders nothing at all, not even the grey track.
    if (segments.isEmpty()) return
    val emptyColor = DsColor.lineSoft
    val total = segments.sumOf { it.value }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = 14.dp.toPx()
            // Unlike the ring, r here is the arc's bounding diameter, not a radius.
            val r = size.minDimension - stroke
            val topLeft = Offset((size.width - r) / 2f, (size.height - r) / 2f)
            // A zero or negative total shows only the grey circle and avoids dividing by zero
            // below.
            if (total <= 0) {
                drawCircle(emptyColor, radius = r / 2f, style = Stroke(stroke))
                return@Canvas
            }
            var start = -90f
            segments.forEach { seg ->
                val sweep = seg.value * 360f / total
                if (sweep > 0f) {
                    // Shaving 1.2 degrees leaves a small gap between neighbours. Because start
                    // still advances by the full sweep, the gaps never shift later segments.
                    drawArc(seg.color, start, (sweep - 1.2f).coerceAtLeast(0f), false, topLeft, Size(r, r), style = Stroke(stroke, cap = StrokeCap.Butt))
                }
                start += sweep
            }
        }
        // The label shows only alongside a non-blank value.
        if (centerValue.isNotBlank()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DsText(centerValue, DsType.title, maxLines = 1)
                if (centerLabel.isNotBlank()) DsText(centerLabel, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            }
        }
    }
}
