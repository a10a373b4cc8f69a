/*
 * Applies drag deltas to freeform window bounds, keeping the window inside the display and no
 * smaller than the minimum size. resize moves the chosen edges, snaps edges lying within
 * SnapEdgeDp of a display border onto it, then clamps size before position so the final rectangle
 * fits. It reports which axes were limited. move shifts the bounds with the same position clamp
 * but no snapping.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.abs
import kotlin.math.max

object FreeformResizePolicy {
    const val MinWidthDp: Float = 320f
    const val MinHeightDp: Float = 240f
    const val SnapEdgeDp: Float = 12f

    fun resize(request: FreeformResizeRequest): FreeformResizeResult {
        val bounds = request.bounds.sanitized()
        val displayWidth = sanitizeDimension(request.displayWidthDp, 1280f)
        val displayHeight = sanitizeDimension(request.displayHeightDp, 800f)
        val minWidth = sanitizeDimension(request.minWidthDp, MinWidthDp)
        val minHeight = sanitizeDimension(request.minHeightDp, MinHeightDp)
        // Non-finite deltas become 0, so a NaN drag counts as no movement on that axis.
        val safeDeltaX = if (request.deltaXDp.isFinite()) request.deltaXDp else 0f
        val safeDeltaY = if (request.deltaYDp.isFinite()) request.deltaYDp else 0f

        var left = bounds.leftDp
        var top = bounds.topDp
        var width = bounds.widthDp
        var height = bounds.heightDp
        var snapped = false
        var clampedHorizontally = false
        var clampedVertically = false

        if (request.edge.affectsLeft) {
            // Limits the delta so left stays at or above 0 and width stays at or above the
            // minimum. With left 100, width 400 and min 320, a delta of -150 clamps to -100,
            // giving left 0 and width 500.
            val delta = safeDeltaX.coerceIn(-left, width - minWidth)
            left += delta
            width -= delta
            clampedHorizontally = delta != safeDeltaX
        }
        if (request.edge.affectsRight) {
            val proposedWidth = width + safeDeltaX
            // The upper bound is the space left before the display's right side, raised to the
            // minimum if smaller, so coerceIn always gets a valid range. With left 0 and display
            // 1280, a proposed width of 1400 becomes 1280.
            width = proposedWidth.coerceIn(minWidth, max(minWidth, displayWidth - left))
            clampedHorizontally = clampedHorizontally || width != proposedWidth
        }
        if (request.edge.affectsTop) {
            val delta = safeDeltaY.coerceIn(-top, height - minHeight)
            top += delta
            height -= delta
            clampedVertically = delta != safeDeltaY
        }
        if (request.edge.affectsBottom) {
            val proposedHeight = height + safeDeltaY
            height = proposedHeight.coerceIn(minHeight, max(minHeight, displayHeight - top))
            clampedVertically = clampedVertically || height != proposedHeight
        }

        // Snap edges that end up close to the display border.
        if (abs(left) <= SnapEdgeDp) {
            // Only a real move onto 0 marks the result as snapped, so a left already at 0 does
            // not; a left of 8 becomes 0 and sets snapped.
            snapped = snapped || left != 0f
            left = 0f
        }
        if (abs(top) <= SnapEdgeDp) {
            snapped = snapped || top != 0f
            top = 0f
        }
        // Snapping the right or bottom edge stretches the size to reach the border and sets that
        // axis's clamp flag, not snapped.
        if (abs(displayWidth - (left + width)) <= SnapEdgeDp) {
            width = displayWidth - left
            clampedHorizontally = true
        }
        if (abs(displayHeight - (top + height)) <= SnapEdgeDp) {
            height = displayHeight - top
            clampedVertically = true
        }

        // Size is clamped first so the position range below uses the final size. A window wider
        // than the display is held at its minimum or the display width, and left is pinned to 0.
        width = width.coerceIn(minWidth, max(minWidth, displayWidth))
        height = height.coerceIn(minHeight, max(minHeight, displayHeight))
        left = left.coerceIn(0f, max(0f, displayWidth - width))
        top = top.coerceIn(0f, max(0f, displayHeight - height))

        return FreeformResizeResult(
            bounds = WindowBounds(left, top, width, height),
            clampedWidth = clampedHorizontally,
            clampedHeight = clampedVertically,
            clampedPosition = snapped
        )
    }

    fun move(
        bounds: WindowBounds,
        deltaXDp: Float,
        deltaYDp: Float,
        displayWidthDp: Float,
        displayHeightDp: Float
    ): WindowBounds {
        val safeBounds = bounds.sanitized()
        val displayWidth = sanitizeDimension(displayWidthDp, 1280f)
        val displayHeight = sanitizeDimension(displayHeightDp, 800f)
        val safeDeltaX = if (deltaXDp.isFinite()) deltaXDp else 0f
        val safeDeltaY = if (deltaYDp.isFinite()) deltaYDp else 0f
        // If the window is larger than the display, the upper position limit drops to 0, pinning
        // that axis at 0.
        return safeBounds.copy(
            leftDp = (safeBounds.leftDp + safeDeltaX).coerceIn(
                0f,
                max(0f, displayWidth - safeBounds.widthDp)
            ),
            topDp = (safeBounds.topDp + safeDeltaY).coerceIn(
                0f,
                max(0f, displayHeight - safeBounds.heightDp)
            )
        )
    }

    /**
     * Windows under 480dp get 10dp handles; any other width, including NaN, gets 14dp.
     */
    fun handleSizeDp(windowWidthDp: Float): Float =
        if (windowWidthDp < 480f) 10f else 14f
}
