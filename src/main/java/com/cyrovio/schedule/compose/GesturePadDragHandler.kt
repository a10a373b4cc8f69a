package com.cyrovio.schedule.compose

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The first pointer position of a drag passes true and every later move passes false, so the
 * shared handler can tell a stroke's start from its continuation.
 */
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
