/*
 * Maps the horizontal position of a tap on the track to a value from min to max, with no step
 * snapping.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.jvm.internal.Ref

internal fun scrubberTapHandler(
    enabled: Boolean,
    trackWidthPx: Ref.FloatRef,
    min: Float,
    max: Float,
    change: State<(Float) -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    if (!enabled) return@PointerInputEventHandler
    detectTapGestures {
        // Taps are ignored until the track width is known, which also avoids dividing by zero.
        if (trackWidthPx.element <= 0f) return@detectTapGestures
        // Taps past either end clamp to that end. For example, a tap at x 50 on a 200 px track
        // over 0 to 8 gives 2.
        val fraction = (it.x / trackWidthPx.element).coerceIn(0f, 1f)
        change.value(min + fraction * (max - min))
    }
}
