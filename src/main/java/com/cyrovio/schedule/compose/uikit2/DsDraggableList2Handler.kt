/*
 * Binds a long-press drag gesture on one list item to a shared DsReorderState. Drag start records
 * this item's key and index, each drag step passes the vertical offset, and drag end or cancel
 * closes the drag. Haptic feedback and screen-reader messages from the script report 1-based
 * positions out of data.size.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.cyrovio.schedule.core.domain.a11y.ScreenReaderScript

/**
 * 拖拽处理器：长按后开始拖拽。
 * 每个拖拽项通过此类绑定手势，将拖拽起止和位移事件分派到 [DsReorderState]。
 */
internal class DsDraggableList2Handler<T>(
    private val state: DsReorderState,
    private val key: String,
    private val index: Int,
    private val haptic: HapticFeedback,
    private val announce: (String) -> Unit,
    private val script: ScreenReaderScript,
    private val data: List<T>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                state.onDragStart(key, index)
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                announce(script.dragPosition(key, index + 1, data.size))
            },
            onDragEnd = {
                val targetIndex = state.draggingIndex
                state.onDragEnd()
                if (targetIndex >= 0) {
                    // draggingIndex is read before onDragEnd, and only a non-negative value is
                    // announced. For example, targetIndex 2 with 5 items reads as position 3 of 5.
                    // A cancelled drag announces nothing.
                    announce(script.dragDone(key, targetIndex + 1, data.size))
                }
            },
            onDragCancel = { state.onDragEnd() },
            onDrag = { change, offset ->
                change.consume()
                state.onDrag(offset.y)
            },
        )
    }
}
