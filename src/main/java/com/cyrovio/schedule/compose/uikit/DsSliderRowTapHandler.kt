/*
 * Maps a tap's x position onto the value range the same way the drag does, then commits the result
 * at once. The value is quantized if needed, the drag delegate is set to NaN,
 * onValueChangeFinished runs, and a key haptic fires.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

private class DsSliderRowTapHandler(
    private val enabled: Boolean,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val span: Float,
    private val isQuantized: Boolean,
    private val steps: List<Float>,
    private val onValueChange: (Float) -> Unit,
    private val onValueChangeFinished: (() -> Unit)?,
    private val haptic: (DsHapticType) -> Unit,
    private val dragValueDelegate: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled) return
        detectTapGestures { pos ->
            val fraction = (pos.x / size.width).coerceIn(0f, 1f)
            // Example: width 300 and a tap at x 240 give fraction 0.8; with start 10 and span 20
            // the target is 26.
            val target = valueRange.start + fraction * span
            val committed = if (isQuantized) dsQuantize(target, steps) else target
            // A tap leaves no drag value behind, so the delegate is cleared before the committed
            // value is sent out.
            dragValueDelegate.floatValue = Float.NaN
            onValueChange(committed)
            onValueChangeFinished?.invoke()
            haptic(DsHapticType.VirtualKey)
        }
    }
}
