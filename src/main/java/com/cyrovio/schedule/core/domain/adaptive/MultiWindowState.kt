/*
 * Models one window's placement on a display and derives layout and pacing hints from it. Size,
 * compactness and share-of-display values come from the bounds and display dimensions, while mode
 * and focus drive the pause and refresh decisions. The companion factories build fullscreen, split
 * and picture-in-picture states from a display size and pass each result through normalized(), so
 * their ratios, counts and bounds come out cleaned. A state built directly keeps its raw fields
 * until normalized() is called.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 多窗口 / 自由窗口的统一快照。
 */
data class MultiWindowState(
    val mode: WindowMode = WindowMode.Fullscreen,
    val bounds: WindowBounds = WindowBounds(),
    val displayWidthDp: Float = 412f,
    val displayHeightDp: Float = 915f,
    val focus: WindowFocusState = WindowFocusState.Focused,
    val supportsPip: Boolean = false,
    val isResizable: Boolean = true,
    val activityCount: Int = 1,
    val splitRatio: Float = 0.5f,
    val fontScale: Float = 1f,
    val fold: FoldableState = FoldableState.None
) {
    val widthDp: Float get() = bounds.widthDp
    val heightDp: Float get() = bounds.heightDp

    val isSplit: Boolean get() = mode.isSplit
    val isPip: Boolean get() = mode.isPip
    val isFreeform: Boolean get() = mode.isFreeform
    val isMultiWindow: Boolean get() = mode.isMultiWindow
    val isFocused: Boolean get() = focus.isFocused
    /**
     * Only Hidden counts as invisible; every other focus state is treated as visible.
     */
    val isVisible: Boolean get() = focus != WindowFocusState.Hidden

    val shortSideDp: Float
        get() = min(widthDp, heightDp)

    /** 当前窗口是否紧凑 */
    val isCompactWindow: Boolean
        get() = widthDp < 600f || heightDp < 480f

    /**
     * Either side being short is enough: a 500×300 window is narrow because its height is under
     * 320.
     */
    val isNarrowWindow: Boolean
        get() = widthDp < 400f || heightDp < 320f

    /**
     * 安全分割比例：
     * 1. 防止外部把 splitRatio 设成 NaN/Infinity；
     * 2. 限制在 [0.2, 0.8]，避免其中一个窗口被压成不可读尺寸。
     */
    val safeSplitRatio: Float
        get() = if (splitRatio.isFinite()) splitRatio.coerceIn(0.2f, 0.8f) else 0.5f

    /** 当前窗口占显示总面积的比例 */
    val displayShare: Float
        get() {
            // The display size is sanitized with the same fallbacks as the constructor defaults,
            // 412 and 915.
            val display = displayWidthDp.sanitizeDimension(412f) *
                    displayHeightDp.sanitizeDimension(915f)
            // A non-positive display product yields 1, treating the window as filling the display.
            if (display <= 0f) return 1f
            return (bounds.areaDp2 / display).coerceIn(0f, 1f)
        }

    /** 在指定字号缩放比例下，把当前窗口折算成逻辑 WindowSizeClass。 */
    fun windowSizeClass(fontScaleOverride: Float = this.fontScale): WindowSizeClass2 =
        WindowSizeClass2.from(widthDp, heightDp, fontScaleOverride, fold)

    /** 是否为宽度充裕（≥ 840dp）的多窗口 */
    val isRoomyMultiWindow: Boolean
        get() = isMultiWindow && widthDp >= 840f

    /**
     * 是否应当暂停 Compose 动画 / 自动播放动效 / 高频状态轮询。
     */
    val shouldPauseAnimations: Boolean
        get() = !isVisible || !isFocused || isPip

    /** 推荐课表刷新节拍（毫秒）。不可见时最慢，失焦、PiP、自由窗口、分屏依次放缓。 */
    val refreshIntervalMillis: Long
        get() = when {
            // The checks run in order and the first match wins, so an unfocused PiP window gets
            // 5000 ms and an unfocused split window gets 10000 ms.
            !isVisible -> 15_000L
            isPip -> 5_000L
            !isFocused -> 10_000L
            isSplit -> 4_000L
            isFreeform -> 6_000L
            else -> 3_000L
        }

    /**
     * 清洗外部传入的数值状态（显示尺寸、窗口边界、活动数、分割比例、字号缩放）。
     */
    fun normalized(): MultiWindowState {
        val safeDisplayWidth = displayWidthDp.sanitizeDimension(412f)
        val safeDisplayHeight = displayHeightDp.sanitizeDimension(915f)
        // The bounds are normalized against the sanitized display size, not the raw one. An
        // activityCount of 0 or -3 becomes 1, and a NaN splitRatio becomes 0.5.
        return copy(
            bounds = bounds.normalizedToDisplay(safeDisplayWidth, safeDisplayHeight),
            displayWidthDp = safeDisplayWidth,
            displayHeightDp = safeDisplayHeight,
            activityCount = activityCount.coerceAtLeast(1),
            splitRatio = safeSplitRatio,
            fontScale = fontScale.sanitizeFontScale()
        )
    }

    /**
     * The share is shown as a rounded percentage, so 0.337 becomes 34%.
     */
    fun describe(): String =
        "${mode.label} · ${bounds.describe()} · ${focus.label} · 占屏 ${(displayShare * 100).roundToInt()}%"

    companion object {
        /**
         * The bounds start at the origin and cover the whole display.
         */
        fun fullscreen(widthDp: Float, heightDp: Float): MultiWindowState =
            MultiWindowState(
                mode = WindowMode.Fullscreen,
                bounds = WindowBounds(0f, 0f, widthDp, heightDp),
                displayWidthDp = widthDp,
                displayHeightDp = heightDp
            ).normalized()

        fun split(
            displayWidthDp: Float,
            displayHeightDp: Float,
            primary: Boolean,
            ratio: Float = 0.5f,
            horizontal: Boolean = false
        ): MultiWindowState {
            val safeDisplayWidth = displayWidthDp.sanitizeDimension(412f)
            val safeDisplayHeight = displayHeightDp.sanitizeDimension(915f)
            // This is the same clamp as safeSplitRatio: 0.9 becomes 0.8 and NaN becomes 0.5.
            val safeRatio = if (ratio.isFinite()) ratio.coerceIn(0.2f, 0.8f) else 0.5f
            // Horizontal stacks the panes top and bottom; otherwise they sit side by side. With a
            // 1000×800 display and ratio 0.3, the side-by-side primary is 300×800 at x 0 and the
            // secondary is 700×800 at x 300.
            val bounds = if (horizontal) {
                if (primary) WindowBounds(0f, 0f, safeDisplayWidth, safeDisplayHeight * safeRatio)
                else WindowBounds(0f, safeDisplayHeight * safeRatio, safeDisplayWidth, safeDisplayHeight * (1f - safeRatio))
            } else {
                if (primary) WindowBounds(0f, 0f, safeDisplayWidth * safeRatio, safeDisplayHeight)
                else WindowBounds(safeDisplayWidth * safeRatio, 0f, safeDisplayWidth * (1f - safeRatio), safeDisplayHeight)
            }
            return MultiWindowState(
                mode = if (primary) WindowMode.SplitPrimary else WindowMode.SplitSecondary,
                bounds = bounds,
                displayWidthDp = safeDisplayWidth,
                displayHeightDp = safeDisplayHeight,
                splitRatio = safeRatio
            ).normalized()
        }

        fun pip(
            displayWidthDp: Float,
            displayHeightDp: Float,
            widthDp: Float = 320f
        ): MultiWindowState {
            val safeDisplayWidth = displayWidthDp.sanitizeDimension(412f)
            val safeDisplayHeight = displayHeightDp.sanitizeDimension(915f)
            // The width is capped at the display width, so a 320 request on a 300-wide display
            // gives 300.
            val safeWidth = widthDp.sanitizeDimension(320f).coerceAtMost(safeDisplayWidth)
            // 16:9 小窗，贴在显示区域右下角
            val heightDp = safeWidth / 16f * 9f
            // On a 412×915 display the default 320 width gives height 180, left 92 and top 735;
            // max keeps both offsets at least 0.
            val bounds = WindowBounds(
                leftDp = max(0f, safeDisplayWidth - safeWidth),
                topDp = max(0f, safeDisplayHeight - heightDp),
                widthDp = safeWidth,
                heightDp = heightDp
            )
            return MultiWindowState(
                mode = WindowMode.PictureInPicture,
                bounds = bounds,
                displayWidthDp = safeDisplayWidth,
                displayHeightDp = safeDisplayHeight,
                supportsPip = true
            ).normalized()
        }
    }
}
