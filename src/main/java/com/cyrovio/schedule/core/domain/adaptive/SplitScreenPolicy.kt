/*
 * Decides whether a window can enter split screen and what to tell the user, then does the divider
 * arithmetic. guidance builds on axisFor and canSplit. snap, ratioAfterDrag and paneExtents turn a
 * divider position into a ratio of the split extent and then into two pane sizes. Every ratio
 * entry point replaces NaN or infinite input with 0.5 before clamping.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.min
import kotlin.math.roundToInt

object SplitScreenPolicy {
    const val MinPaneWidthDp = 320f
    const val MinPaneHeightDp = 240f

    // 窗口短边 dp 小于这个值视为不适合分屏
    const val MinDisplayShortSideDp = 360f

    val snapRatios: List<Float> = listOf(0.33f, 0.5f, 0.67f)

    fun axisFor(displayWidthDp: Float, displayHeightDp: Float): SplitAxis {
        return if (displayWidthDp >= displayHeightDp) SplitAxis.LeftRight else SplitAxis.TopBottom
    }

    /**
     * A short side of exactly 360dp passes; a 412×915 window has a short side of 412, so it passes
     * unless it is in picture-in-picture.
     */
    fun canSplit(state: MultiWindowState): Boolean {
        if (state.isPip) return false
        val shortSide = min(state.displayWidthDp, state.displayHeightDp)
        return shortSide >= MinDisplayShortSideDp
    }

    fun guidance(state: MultiWindowState): SplitGuidance {
        val axis = axisFor(state.displayWidthDp, state.displayHeightDp)
        val supported = canSplit(state) && !state.isSplit && !state.isPip
        // The branches run in order, so the picture-in-picture and already-split messages win over
        // the size message. The else branch is reached only when the short side is too small.
        val body = when {
            state.isPip ->
                "画中画模式下不能同时分屏；退出画中画后可长按最近任务并排。"
            state.isSplit ->
                "已处于分屏。拖动中间的分隔条可调整两个应用的比例。"
            supported && axis == SplitAxis.LeftRight ->
                "长按最近任务键，把课表拖到一侧；左右比例可吸附 33% / 50% / 67%。"
            supported -> "长按最近任务键，把课表拖到上方；上下比例可吸附 33% / 50% / 67%。"
            else -> "屏幕短边不足 ${MinDisplayShortSideDp.roundToInt()}dp，系统不会提供分屏。"
        }
        return SplitGuidance(
            available = supported,
            axis = axis,
            title = if (supported) "可以并排使用两个应用" else "当前窗口不支持分屏",
            body = body,
            actionLabel = if (supported) "查看分屏说明" else "知道了",
            snapRatios = snapRatios,
            showHandleHint = supported || state.isSplit,
            minPaneWidthDp = MinPaneWidthDp,
        )
    }

    /**
     * Clamps to 0.2..0.8, then jumps to the nearest snap ratio only within threshold. 0.47 becomes
     * 0.5, a gap of 0.03. 0.42 stays 0.42 because its nearest ratio, 0.5, is 0.08 away.
     */
    fun snap(ratio: Float, threshold: Float = 0.04f): Float {
        val safe = if (ratio.isFinite()) ratio.coerceIn(0.2f, 0.8f) else 0.5f
        val nearest = snapRatios.minByOrNull { kotlin.math.abs(it - safe) } ?: 0.5f
        return if (kotlin.math.abs(nearest - safe) <= threshold) nearest else safe
    }

    fun ratioAfterDrag(
        startRatio: Float,
        dragDeltaDp: Float,
        totalExtentDp: Float,
        minPaneDp: Float = MinPaneWidthDp,
    ): Float {
        val extentDp = sanitizeDimension(totalExtentDp, 1f)
        // With the default 320dp pane, extents below 641dp cannot fit two minimum panes, so the
        // drag is ignored and the start ratio is only clamped.
        if (extentDp < minPaneDp * 2f + 1f) {
            return if (startRatio.isFinite()) startRatio.coerceIn(0.2f, 0.8f) else 0.5f
        }

        val safeStart = if (startRatio.isFinite()) startRatio else 0.5f
        val safeDelta = if (dragDeltaDp.isFinite()) dragDeltaDp else 0f
        // On a 1000dp extent, starting at 0.5 and dragging 150dp gives 0.65. The minimum ratio is
        // then 0.32, so a 300dp drag is capped at 0.68.
        val next = (safeStart * extentDp + safeDelta) / extentDp
        val minRatio = (minPaneDp / extentDp).coerceIn(0.1f, 0.5f)
        return next.coerceIn(minRatio, 1f - minRatio)
    }

    fun paneExtents(totalExtentDp: Float, ratio: Float): Pair<Float, Float> {
        val extentDp = sanitizeDimension(totalExtentDp, 1f)
        val safeRatio = if (ratio.isFinite()) ratio.coerceIn(0f, 1f) else 0.5f
        // The two extents always add up to the extent; 1000dp at 0.67 gives 670 and 330.
        return (extentDp * safeRatio) to (extentDp * (1f - safeRatio))
    }

    /**
     * Widths under 600dp, including the 412 fallback, favour 0.67; wider displays split evenly.
     */
    fun recommendedRatio(displayWidthDp: Float): Float =
        if (sanitizeDimension(displayWidthDp, 412f) < 600f) 0.67f else 0.5f
}
