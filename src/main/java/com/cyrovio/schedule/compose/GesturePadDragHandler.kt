/*
 * Turns Compose drag gestures into dot-by-dot input on a 3x3 gesture pad. Drag start and each drag
 * move both call gesturePadHandle with the same geometry, and only drag start clears the stroke
 * first. The shared drawingList state holds the connected dot indices between calls within one
 * stroke.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GesturePadDragHandler(
    private val hitRadius: Float,
    private val onChange: (String) -> Unit,
    private val pad: Float,
    private val step: Float,
    private val drawingList: MutableState<List<Int>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset -> gesturePadHandle(hitRadius, onChange, pad, step, drawingList, offset, true) },
            onDrag = { change, _ -> gesturePadHandle(hitRadius, onChange, pad, step, drawingList, change.position, false) },
        )
    }
}

/**
 * 3x3 手势盘的命中处理：点 i（0..8）位于 (pad + (i % 3) * step, pad + (i / 3) * step)，手指离某点不足
 * [hitRadius] 即连上该点；每点只连一次。[start] 为 true 时开始新的一笔。连线以点序号串（1..9）报给 [onChange]。
 */
internal fun gesturePadHandle(
    hitRadius: Float,
    onChange: (String) -> Unit,
    pad: Float,
    step: Float,
    drawingList: MutableState<List<Int>>,
    position: Offset,
    start: Boolean,
) {
    // The stroke is cleared before the hit test, so a drag that starts away from every dot still
    // wipes the previous pattern.
    if (start) drawingList.value = emptyList()
    // If hitRadius is larger than step / 2, two dots can both be in range, and firstOrNull then
    // picks the lower index.
    val hit = (0 until 9).firstOrNull { i ->
        (position - Offset(pad + (i % 3) * step, pad + (i / 3) * step)).getDistance() < hitRadius
    } ?: return
    // Passing over a dot that is already connected neither adds it again nor reports a change.
    if (hit in drawingList.value) return
    drawingList.value = drawingList.value + hit
    // For example, indices [0, 4, 8] are reported as "159".
    onChange(drawingList.value.joinToString("") { (it + 1).toString() })
}
