package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

// Slider-row helpers: canvas drawing for the slider track and thumb, and the
// helpers that snap a raw value to the nearest step and find a step's index.

/** 绘制滑块轨道、已选中段以及带描边的滑块圆点。 */
private fun DrawScope.drawDsSliderTrack(
    trackHeight: Dp,
    thumbRadius: Dp,
    trackColor: Color,
    activeColor: Color,
    fraction: Float,
    thumbColor: Color,
) {
    val centerY = size.height / 2f
    val trackPx = trackHeight.toPx()
    val thumbPx = thumbRadius.toPx()
    val halfTrack = trackPx / 2f
    val top = centerY - halfTrack
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(0f, top),
        size = Size(size.width, trackPx),
        cornerRadius = CornerRadius(halfTrack, halfTrack),
    )
    // Drawn over the full track; a negative fraction yields zero width instead of negative.
    drawRoundRect(
        color = activeColor,
        topLeft = Offset(0f, top),
        size = Size((size.width * fraction).coerceAtLeast(0f), trackPx),
        cornerRadius = CornerRadius(halfTrack, halfTrack),
    )
    val thumbX = size.width * fraction
    drawCircle(
        color = thumbColor,
        radius = thumbPx,
        center = Offset(thumbX, centerY),
    )
    // The outline is drawn after the fill so it stays visible.
    drawCircle(
        color = activeColor,
        radius = thumbPx,
        center = Offset(thumbX, centerY),
        style = Stroke(width = 2.dp.toPx()),
    )
}

/** 将原始值吸附到最近的 snap 档位（无档位时原样返回）。 */
fun dsQuantize(raw: Float, steps: List<Float>): Float {
    if (steps.isEmpty()) return raw
    // Ties go to the earliest step in list order, so steps need not be sorted; raw 1.5 with steps
    // [1, 2] gives 1.
    return steps.minBy { abs(it - raw) }
}

/** 返回当前值所在的档位索引（无档位时返回 -1，未匹配到档位时返回 0）。 */
fun dsStepIndex(quantized: Float, steps: List<Float>): Int {
    if (steps.isEmpty()) return -1
    // The tolerance only matches values taken from steps, such as dsQuantize output; anything else
    // falls back to index 0.
    val idx = steps.indexOfFirst { abs(it - quantized) < 1e-6f }
    return if (idx < 0) 0 else idx
}
