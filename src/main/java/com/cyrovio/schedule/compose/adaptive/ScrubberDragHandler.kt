/*
 * Turns horizontal drags across a track into values from min to max and reports each value through
 * the change callback. When steps are given, each value snaps to the nearest step first.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal fun scrubberDragHandler(
    enabled: Boolean,
    trackWidthPx: Ref.FloatRef,
    max: Float,
    min: Float,
    steps: List<Float>,
    current: State<Float>,
    change: State<(Float) -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    if (!enabled) return@PointerInputEventHandler
    var raw = current.value
    // raw holds the unsnapped value across drag events and is reset from current at each drag
    // start, so snapping does not stall slow drags.
    detectHorizontalDragGestures(onDragStart = { raw = current.value }) { changeEvent, dragAmount ->
        if (trackWidthPx.element <= 0f) return@detectHorizontalDragGestures
        changeEvent.consume()
        // For example, a 20 px drag on a 200 px track with a range of 0 to 10 adds 1.
        val delta = dragAmount / trackWidthPx.element * (max - min)
        raw = (raw + delta).coerceIn(min, max)
        var next = raw
        // 吸附到最近的刻度
        if (steps.isNotEmpty()) {
            next = steps.minByOrNull { abs(it - next) } ?: next
        }
        change.value(next)
    }
}
