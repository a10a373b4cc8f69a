/*
 * Holds the bounds left after a freeform drag or resize, with one clamp flag per dimension.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 自由窗口拖拽 / 缩放后的约束结果：落在合法 bounds 内，并说明是否有过收束。
 * - clampedWidth/clampedHeight/clampedPosition：分别表示该维度是否被截断。
 */
data class FreeformResizeResult(
    val bounds: WindowBounds,
    val clampedWidth: Boolean,
    val clampedHeight: Boolean,
    val clampedPosition: Boolean,
) {
    /**
     * True if at least one flag is set.
     */
    val changed: Boolean get() = clampedWidth || clampedHeight || clampedPosition
}
