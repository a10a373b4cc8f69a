/*
 * Turns a horizontal drag into slider values by mapping the pointer's x position, as a fraction of
 * the element width, onto the value range, with optional quantization through steps. During the
 * drag the raw value is written to dragValueDelegate, while onValueChange fires only when the
 * emitted target changes. On end or cancel the delegate is set back to NaN, the last value is
 * committed, and onValueChangeFinished runs. Haptics fire at drag start and on each step change.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

private class DsSliderRowDragHandler(
    private val enabled: Boolean,
    private val value: Float,
    private val steps: List<Float>,
    private val haptic: (DsHapticType) -> Unit,
    private val isQuantized: Boolean,
    private val onValueChange: (Float) -> Unit,
    private val onValueChangeFinished: (() -> Unit)?,
    private val dragValueDelegate: MutableFloatState,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val span: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled) return
        // These trackers are seeded from value once per run of this block, so a drag that ends
        // without moving commits the starting value.
        var lastStep = dsStepIndex(dsQuantize(value, steps), steps)
        var lastDraggedValue = value
        var lastEmittedValue = dsQuantize(value, steps)
        // Example: width 200, x 50 gives fraction 0.25; with start 0 and span 10 the raw value is
        // 2.5. Positions past either edge are clamped to 0 or 1.
        detectHorizontalDragGestures(
            onDragStart = { haptic(DsHapticType.LongPress) },
            onDragEnd = {
                val committed = if (isQuantized) dsQuantize(lastDraggedValue, steps) else lastDraggedValue
                dragValueDelegate.floatValue = Float.NaN
                onValueChange(committed)
                onValueChangeFinished?.invoke()
            },
            onDragCancel = {
                dragValueDelegate.floatValue = Float.NaN
                onValueChange(if (isQuantized) dsQuantize(lastDraggedValue, steps) else lastDraggedValue)
                onValueChangeFinished?.invoke()
            },
            onHorizontalDrag = { change, _ ->
                change.consume()
                val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                val raw = valueRange.start + fraction * span
                lastDraggedValue = raw
                dragValueDelegate.floatValue = raw
                val target = if (isQuantized) dsQuantize(raw, steps) else raw
                if (isQuantized) {
                    // A haptic tick fires only when the step index changes, not on every move
                    // within the same step.
                    val nextStep = dsStepIndex(target, steps)
                    if (nextStep != lastStep) {
                        lastStep = nextStep
                        haptic(DsHapticType.TextHandleMove)
                    }
                }
                if (target != lastEmittedValue) {
                    // Moves that land on the same target, as often happens while quantized, do not
                    // call onValueChange again.
                    lastEmittedValue = target
                    onValueChange(target)
                }
            },
        )
    }
}
