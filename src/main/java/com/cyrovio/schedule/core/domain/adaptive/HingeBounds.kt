/*
 * A dp rectangle marking where a hinge sits in the window, with size, center and orientation all
 * derived from the four edges. Width and height clamp negative spans to zero, so an inverted
 * rectangle reads as zero-size and degenerate. Exactly one of isVertical and isHorizontal is true,
 * so a square or empty rectangle counts as horizontal. The companion builds full-span strips from
 * a center line and a thickness, and normalized clamps any rectangle into the window.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 铰链区域在窗口坐标系中的占据矩形（dp 单位）。
 *
 * - 竖向铰链：窄而高（[heightDp] > [widthDp]）。
 * - 横向铰链：宽而矮（[widthDp] >= [heightDp]）。
 */
data class HingeBounds(
    val leftDp: Float,
    val topDp: Float,
    val rightDp: Float,
    val bottomDp: Float,
) {
    /** 切面宽度。 */
    val widthDp: Float get() = max(0f, rightDp - leftDp)

    /** 切面高度。 */
    val heightDp: Float get() = max(0f, bottomDp - topDp)

    /** 几何中心 X。 */
    val centerXDp: Float get() = (leftDp + rightDp) * 0.5f

    /** 几何中心 Y。 */
    val centerYDp: Float get() = (topDp + bottomDp) * 0.5f

    /** 切面是否竖向（窄而高）。 */
    val isVertical: Boolean get() = heightDp > widthDp

    /** 切面是否横向（宽而矮）。 */
    val isHorizontal: Boolean get() = widthDp >= heightDp

    /** 切面是否为零面积（无铰链）。 */
    val isDegenerate: Boolean get() = widthDp <= 0.01f || heightDp <= 0.01f

    /**
     * 校正矩形边界到合法范围 `[0, windowWidth] × [0, windowHeight]`，
     * 并保证左上角坐标不大于右下角坐标。
     */
    fun normalized(windowWidthDp: Float, windowHeightDp: Float): HingeBounds {
        // The window size goes through sanitizeDimension, with 360 and 640 passed as arguments,
        // before the edges are clamped against it.
        val width = windowWidthDp.sanitizeDimension(360f)
        val height = windowHeightDp.sanitizeDimension(640f)
        val left = leftDp.coerceIn(0f, width)
        val right = rightDp.coerceIn(0f, width)
        val top = topDp.coerceIn(0f, height)
        val bottom = bottomDp.coerceIn(0f, height)
        // min and max reorder the clamped edges, so swapped input still gives a proper rectangle;
        // for example, left 300 and right -20 in a 360-wide window clamp to 300 and 0 and come out
        // as left 0, right 300.
        return HingeBounds(
            leftDp = min(left, right),
            topDp = min(top, bottom),
            rightDp = max(left, right),
            bottomDp = max(top, bottom),
        )
    }

    /** 可读的描述文本。 */
    fun describe(): String =
        "铰链 ${widthDp.roundToInt()}×${heightDp.roundToInt()}dp @ (${leftDp.roundToInt()}, ${topDp.roundToInt()})"

    companion object {
        /** 构造一个竖向铰链矩形（窄而高）。 */
        fun vertical(
            centerXDp: Float,
            thicknessDp: Float,
            heightDp: Float,
        ): HingeBounds {
            // A negative thickness becomes zero, which gives a degenerate strip; thickness 20 at
            // center 180 spans 170..190. The result is not clamped to the window.
            val half = max(0f, thicknessDp) * 0.5f
            return HingeBounds(
                leftDp = centerXDp - half,
                topDp = 0f,
                rightDp = centerXDp + half,
                bottomDp = heightDp,
            )
        }

        /** 构造一个横向铰链矩形（宽而矮）。 */
        fun horizontal(
            centerYDp: Float,
            thicknessDp: Float,
            widthDp: Float,
        ): HingeBounds {
            val half = max(0f, thicknessDp) * 0.5f
            return HingeBounds(
                leftDp = 0f,
                topDp = centerYDp - half,
                rightDp = widthDp,
                bottomDp = centerYDp + half,
            )
        }
    }
}
