/*
 * Draws a horizontal slider with a rounded track and a circular outlined thumb, and turns taps and
 * horizontal drags into values inside a given range. DsSlider keeps no value of its own: it maps
 * the incoming value to a 0..1 fraction to place the thumb, and maps the pointer's x position back
 * through the same span for its callbacks. DsSliderRow adds a label and a formatted value above
 * the slider. While the user interacts, it holds a draft value so the shown number follows the
 * pointer even if the caller's value lags. When the gesture finishes, it clears the draft and
 * reports the last value once more.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * 自定义滑块：6dp 圆角轨道 + 圆形 thumb 带主题色描边。
 */
@Composable
fun DsSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // A zero or reversed range falls back to a span of 1 to avoid dividing by zero, so range
    // 2f..2f with value 2f gives progress 0.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    // Out-of-range values are clamped, so range 0..10 with value 15 gives 1.5, coerced to 1.
    val progress = ((value - valueRange.start) / span).coerceIn(0f, 1f)

    val bgPress = DsColor.bgPress
    val thumbBg = DsColor.surface
    val primary = DsColor.primary

    val density = androidx.compose.ui.platform.LocalDensity.current
    // The gesture coroutines restart only when valueRange changes, so reading these holders lets
    // them call the latest lambdas without restarting.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnFinished = rememberUpdatedState(onValueChangeFinished)

    // Stays 0 until the first layout, and the thumb is only drawn once this is positive.
    var trackWidthPx by remember { mutableStateOf(0) }
    val trackHeight = 6.dp
    val thumbSize = 24.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .onSizeChanged { trackWidthPx = it.width }
            .then(
                if (!enabled) Modifier
                else Modifier
                    .pointerInput(valueRange) {
                        // Maps the tap's x to a fraction of the box width, where coerceAtLeast(1)
                        // guards a zero width: width 200px, a tap at x 50 and range 0..10 give
                        // 2.5. A tap is a complete gesture, so the finished callback fires right
                        // after.
                        detectTapGestures(onTap = { p: Offset ->
                            val frac = (p.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                            currentOnValueChange.value.invoke(
                                valueRange.start + frac * span
                            )
                            currentOnFinished.value?.invoke()
                        })
                    }
                    .pointerInput(valueRange) {
                        // Each move reports a value but does not finish. Both drag end and drag
                        // cancel report finished, so the draft in DsSliderRow is always cleared.
                        detectHorizontalDragGestures(
                            onDragEnd = { currentOnFinished.value?.invoke() },
                            onDragCancel = { currentOnFinished.value?.invoke() },
                        ) { change, _ ->
                            val frac = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                            currentOnValueChange.value.invoke(
                                valueRange.start + frac * span
                            )
                        }
                    }
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // 轨道
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .clip(RoundedCornerShape(3.dp))
                .background(bgPress)
        )

        // thumb (用 offset 移动)
        if (trackWidthPx > 0) {
            val thumbCenterFraction = progress
            // Subtracting half the thumb puts its centre at the fraction: a width of 300dp at
            // progress 0.5 gives a left edge of 138dp. At either end, half the thumb hangs past
            // the track.
            val thumbLeftPx = with(density) {
                (thumbCenterFraction * trackWidthPx.toDp()) - (thumbSize / 2)
            }
            Box(
                modifier = Modifier
                    .offset(x = thumbLeftPx, y = 0.dp)
                    .size(thumbSize)
                    .clip(RoundedCornerShape(50))
                    .background(thumbBg)
                    .drawBehind {
                        // 自画描边
                        val r = (size.minDimension / 2f) - 1.dp.toPx()
                        val cx = size.width / 2f
                        val cy = size.height / 2f
                        // The radius is reduced by 1dp because the 2dp stroke is centred on the
                        // circle's edge, and this keeps the stroke's outer half inside the clipped
                        // 24dp box.
                        drawCircle(
                            color = primary,
                            radius = r,
                            center = Offset(cx, cy),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
            )
        }
    }
}

/**
 * 便捷包装：label + 数值文字 + slider
 */
@Composable
fun DsSliderRow(
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    valueText: (Float) -> String = { "${(it * 100).toInt()}%" },
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // NaN marks that no gesture is in progress, since any real float could be a legitimate slider
    // value.
    var draftValue by remember { mutableFloatStateOf(Float.NaN) }
    val displayedValue = if (draftValue.isNaN()) value else draftValue

    androidx.compose.foundation.layout.Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText(
                label,
                style = DsType.body.copy(fontSize = 13.sp, fontWeight = FontWeight.W600),
                modifier = Modifier.weight(1f),
            )
            // The default formatter multiplies by 100 and truncates, so 0.456 is shown as "45%".
            DsText(
                valueText(displayedValue),
                style = DsType.sliderValue,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // Each change is stored as the draft and forwarded right away. On finish, the draft is
        // read before it is reset, sent to onChange again if it is set, and then the caller's
        // finished callback runs.
        DsSlider(
            value = displayedValue,
            onValueChange = { draftValue = it; onChange(it) },
            valueRange = valueRange,
            onValueChangeFinished = {
                val finalValue = draftValue
                draftValue = Float.NaN
                if (!finalValue.isNaN()) onChange(finalValue)
                onValueChangeFinished?.invoke()
            },
        )
    }
}
