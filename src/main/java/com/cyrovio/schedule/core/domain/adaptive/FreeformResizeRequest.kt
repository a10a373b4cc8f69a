/*
 * Holds one resize step's input for FreeformResizePolicy.resize, whose minimum sizes default to
 * that policy's constants.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class FreeformResizeRequest(
    val bounds: WindowBounds,
    val edge: ResizeEdge,
    val deltaXDp: Float,
    val deltaYDp: Float,
    val displayWidthDp: Float,
    val displayHeightDp: Float,
    val minWidthDp: Float = FreeformResizePolicy.MinWidthDp,
    val minHeightDp: Float = FreeformResizePolicy.MinHeightDp
)
