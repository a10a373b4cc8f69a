/*
 * A window rectangle in dp, given by its top-left corner and size. Edges, centre, aspect ratio and
 * area are derived on each read. sanitized and normalizedToDisplay repair bad input and fit it to
 * a display. contains and overlapRatio compare positions.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

data class WindowBounds(
    val leftDp: Float = 0f,
    val topDp: Float = 0f,
    val widthDp: Float = 412f,
    val heightDp: Float = 915f,
) {
    val rightDp: Float get() = leftDp + widthDp
    val bottomDp: Float get() = topDp + heightDp

    val centerXDp: Float get() = leftDp + widthDp / 2f
    val centerYDp: Float get() = topDp + heightDp / 2f

    /**
     * A zero or negative height reports 1 instead of dividing by it.
     */
    val aspectRatio: Float get() = if (heightDp <= 0f) 1f else widthDp / heightDp

    // 宽或高不为正时为 true
    val isEmpty: Boolean get() = widthDp <= 0f || heightDp <= 0f

    /**
     * Negative sizes count as zero, so the area is never negative.
     */
    val areaDp2: Float get() = widthDp.coerceAtLeast(0f) * heightDp.coerceAtLeast(0f)

    // 非有限的坐标归零，宽高无效时回退到默认尺寸
    fun sanitized(): WindowBounds = WindowBounds(
        leftDp = if (leftDp.isFinite()) leftDp else 0f,
        topDp = if (topDp.isFinite()) topDp else 0f,
        widthDp = sanitizeDimension(widthDp, 412f),
        heightDp = sanitizeDimension(heightDp, 915f),
    )

    // 把窗口尺寸裁剪到显示区域以内，并把位置限制在显示区域中
    fun normalizedToDisplay(displayWidthDp: Float, displayHeightDp: Float): WindowBounds {
        val source = sanitized()
        val safeDisplayWidth = sanitizeDimension(displayWidthDp, 412f)
        val safeDisplayHeight = sanitizeDimension(displayHeightDp, 915f)
        // The size is clipped first, so the position range is never negative. A 500dp-wide window
        // at left 300 on a 412dp display becomes 412 wide at left 0.
        val width = min(source.widthDp, safeDisplayWidth)
        val height = min(source.heightDp, safeDisplayHeight)
        return WindowBounds(
            leftDp = source.leftDp.coerceIn(0f, (safeDisplayWidth - width).coerceAtLeast(0f)),
            topDp = source.topDp.coerceIn(0f, (safeDisplayHeight - height).coerceAtLeast(0f)),
            widthDp = width,
            heightDp = height,
        )
    }

    /**
     * Edges are inclusive, so a point on the right or bottom edge counts as inside.
     */
    fun contains(xDp: Float, yDp: Float): Boolean =
        xDp >= leftDp && xDp <= rightDp && yDp >= topDp && yDp <= bottomDp

    /**
     * Returns the share of this window's own area that the other covers, so swapping the two can
     * change the result. Two 100×100 windows offset by 50dp horizontally give 0.5. Windows that
     * only touch at an edge give 0.
     */
    fun overlapRatio(other: WindowBounds): Float {
        val overlapLeft = max(leftDp, other.leftDp)
        val overlapTop = max(topDp, other.topDp)
        val overlapRight = min(rightDp, other.rightDp)
        val overlapBottom = min(bottomDp, other.bottomDp)
        if (overlapRight <= overlapLeft || overlapBottom <= overlapTop) return 0f
        val area = areaDp2
        if (area <= 0f) return 0f
        return ((overlapRight - overlapLeft) * (overlapBottom - overlapTop) / area)
            .coerceIn(0f, 1f)
    }

    /**
     * Rounds each value, for example "412×915dp @ (0, 0)".
     */
    fun describe(): String = buildString {
        append(widthDp.roundToInt())
        append("×")
        append(heightDp.roundToInt())
        append("dp @ (")
        append(leftDp.roundToInt())
        append(", ")
        append(topDp.roundToInt())
        append(")")
    }
}
