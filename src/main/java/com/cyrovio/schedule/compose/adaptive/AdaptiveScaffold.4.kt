package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import kotlin.ranges.coerceAtLeast

// Adds a drag offset, scaled by the available width (at least 1), to the current value.
private fun adaptivePaneGroupStep(delta: Float, width: Float, onDelta: (Float) -> Unit, offset: Float) {
    // Width is clamped to at least 1 so a zero width cannot divide by zero; e.g. delta 0.3, offset
    // 50, width 1000 gives 0.35.
    onDelta(delta + offset / width.coerceAtLeast(1f))
}

@Composable
fun AdaptivePaneDivider(
    onDelta: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // pointerInput(Unit) never restarts, so the drag handler reads the latest onDelta through this
    // state.
    val currentOnDelta by rememberUpdatedState(onDelta)
    val lineSoft = DsColor.lineSoft
    val highlight = DsColor.primary.copy(alpha = 0.5f)
    // The 14dp box gives a wider touch area than the 2dp line.
    Box(
        modifier = modifier
            .width(14.dp)
            .fillMaxHeight()
            .pointerInput(Unit) {
                // Consuming each change keeps enclosing handlers from also acting on the drag.
                detectHorizontalDragGestures { change, dragAmount ->
                    change.consume()
                    currentOnDelta(with(density) { dragAmount.toDp() }) // 外部可消费横向拖动来调节左右 pane 比例。
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxHeight().width(2.dp)) { // 画一条极细分隔线和中部高亮，模拟可拖拽 resize。
            drawRoundRect(
                color = lineSoft,
                topLeft = Offset(0f, size.height * 0.06f),
                size = Size(size.width, size.height * 0.88f),
                cornerRadius = CornerRadius(size.width * 0.5f, size.width * 0.5f),
            ) // 底色几乎贯穿整列。
            // Highlight spans 38% to 62%, centred; half-width radius rounds the ends fully.
            drawRoundRect(
                color = highlight,
                topLeft = Offset(0f, size.height * 0.38f),
                size = Size(size.width, size.height * 0.24f),
                cornerRadius = CornerRadius(size.width * 0.5f, size.width * 0.5f),
            ) // 中段高亮提示用户“这里可拖”。
        }
    }
}
