/*
 * Stateless singleton pointer handler: detectVerticalDragGestures claims each vertical drag and
 * consumes its changes, while the empty callback ignores the distance.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 拦截竖向拖动手势，不做处理
internal object DsSemiModalDragHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onVerticalDrag = { _: PointerInputChange, _: Float -> }
        )
    }
}
