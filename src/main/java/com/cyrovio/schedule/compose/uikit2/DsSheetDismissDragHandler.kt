/*
 * Drags a sheet down by writing the total downward drag into the shared dragOffset state. On
 * release past 120 it asks to dismiss, and both release and cancel reset the offset to 0.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DsSheetDismissDragHandler(
    private val onDismissRequest: () -> Unit,
    private val dragOffset: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                val current = dragOffset.value
                if (current > 120f) {
                    onDismissRequest()
                }
                dragOffset.value = 0f
            },
            onDragCancel = {
                dragOffset.value = 0f
            },
            onVerticalDrag = { _: PointerInputChange, dragAmount: Float ->
                if (dragAmount > 0f) {
                    // Upward deltas are ignored, so the offset only grows during a drag: moves of
                    // 50 and then 80 down give 130, which dismisses on release.
                    dragOffset.value = (dragOffset.value + dragAmount)
                        .coerceAtLeast(0f)
                }
            },
        )
    }
}
