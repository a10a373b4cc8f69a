/*
 * Tracks one drag-to-reorder gesture in a LazyList. onDragStart records the dragged item's key,
 * index and top offset. onDrag adds each delta and calls onMove whenever the item's center falls
 * inside another visible item. onDragEnd clears the drag, and onDrag does nothing until
 * onDragStart has run.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DsReorderState(
    private val listState: LazyListState,
    private val onMove: (Int, Int) -> Unit,
) {
    var draggingKey by mutableStateOf<String?>(null)
        private set

    var draggedDistance by mutableFloatStateOf(0f)
        private set
    var initialOffset by mutableIntStateOf(0)
        private set
    var draggingIndex by mutableIntStateOf(-1)
        private set

    fun onDragStart(key: String, index: Int) {
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
        draggingKey = key
        draggingIndex = index
        // Falls back to 0 when the item is not among the visible items.
        initialOffset = info?.offset ?: 0
        draggedDistance = 0f
    }

    fun onDrag(dy: Float) {
        draggingKey ?: return
        if (draggingIndex < 0) return
        draggedDistance += dy
        val items = listState.layoutInfo.visibleItemsInfo
        val draggedItem = items.firstOrNull { it.index == draggingIndex }
        // 被拖动项中心点落入的可见项即为目标位置
        val centerY = initialOffset + draggedDistance + (draggedItem?.size ?: 0) / 2
        val target = items.firstOrNull { centerY.toInt() in it.offset..it.offset + it.size } ?: return
        if (target.index != draggingIndex) {
            val fromIndex = draggingIndex
            onMove(fromIndex, target.index)
            draggingIndex = target.index
            // Rebases the distance onto the new slot so initialOffset + draggedDistance stays the
            // same: with offset 100, distance 70 and the target at 160, the distance becomes 10,
            // and the total is still 170.
            draggedDistance += initialOffset - target.offset
            initialOffset = target.offset
        }
    }

    fun onDragEnd() {
        draggingKey = null
        draggedDistance = 0f
        draggingIndex = -1
    }

    fun isDragging(key: String): Boolean = draggingKey == key
}
