/*
 * Bundles a window's dp size, width and height classes, aspect band, orientation, font scale and
 * fold state into one immutable snapshot, built through the companion from function. from
 * sanitizes the raw inputs, normalizes the fold against the sanitized size, and derives every
 * class from those same values. Derived properties then turn the snapshot into layout hints such
 * as pane support, grid columns and content width, and withFold, rotated and of all rebuild
 * through from.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 当前窗口的完整「形状」描述，由纯函数 [from] 生成。
 *
 * 把宽度分级、高度分级、宽高比、方向、字体缩放与折叠状态打包在同一个 snapshot 里，
 * 调用方一次拿到全部决策因子，避免到处拷问零散的尺寸阈值。
 */
data class WindowSizeClass2(
    val widthDp: Float,
    val heightDp: Float,
    val widthClass: WindowWidthClass,
    val heightClass: WindowHeightClass,
    val aspectBand: AspectRatioBand,
    val orientation: WindowOrientation,
    val fontScale: Float,
    val fold: FoldableState,
) {
    val shortSideDp: Float get() = min(widthDp, heightDp)
    val longSideDp: Float get() = max(widthDp, heightDp)
    val areaDp2: Float get() = widthDp * heightDp

    val isLandscape: Boolean get() = orientation == WindowOrientation.Landscape
    val isPortrait: Boolean get() = orientation == WindowOrientation.Portrait
    fun isSquare(): Boolean = orientation == WindowOrientation.Square

    /** 至少平板级别（Medium+） */
    fun isAtLeastMediumWidth(): Boolean = widthClass.isAtLeast(WindowWidthClass.Medium)
    /** 短边不足 600dp 且未测得铰链 */
    fun isPhoneLike(): Boolean = shortSideDp < 600f && !fold.hasMeasuredHinge
    /**
     * Unlike isPhoneLike, this ignores the hinge, so a window with a measured hinge and a short
     * side below 600 is neither phone-like nor tablet-like.
     */
    fun isTabletLike(): Boolean = shortSideDp >= 600f

    /** 高度受限：高度分级为 CompactHeight */
    val isHeightConstrained: Boolean get() = heightClass == WindowHeightClass.CompactHeight
    /** 系统字体放大超过 1.3 倍 */
    val isLargeFontScale: Boolean get() = fontScale > 1.3f

    /** 宽高足够且字体不过大时可并排显示两栏 */
    val supportsTwoPane: Boolean get() = widthDp >= 600f && fontScale <= 1.8f && heightDp >= 320f

    /** 三栏要求更大的窗口、正常字体，且不处于 Tabletop 姿态 */
    val supportsThreePane: Boolean
        get() = widthDp >= 840f && heightDp >= 560f && fontScale <= 1.3f && !fold.isTabletop

    /** 按宽度分级建议的卡片网格列数 */
    val cardColumnsHint: Int
        get() = when (widthClass) {
            // One extra column per width class, from 2 at Compact up to 5 at ExtraExpanded.
            WindowWidthClass.Compact -> 2
            WindowWidthClass.Medium -> 3
            WindowWidthClass.Expanded -> 4
            WindowWidthClass.ExtraExpanded -> 5
        }

    /** 内容最大可读宽度，避免在宽屏上行长过长 */
    val contentMaxWidthDp: Float
        get() = when (widthClass) {
            // Wider classes are capped at 860, 1080 and 1200dp; because min is used, a window
            // narrower than its cap keeps its own width.
            WindowWidthClass.Compact -> widthDp
            WindowWidthClass.Medium -> min(widthDp, 860f)
            WindowWidthClass.Expanded -> min(widthDp, 1080f)
            WindowWidthClass.ExtraExpanded -> min(widthDp, 1200f)
        }

    /** 矮窗或紧凑宽度时优先使用紧凑的界面外壳 */
    val prefersCompactChrome: Boolean get() = isHeightConstrained || widthClass == WindowWidthClass.Compact

    /** 铰链把窗口竖向切分的结果 */
    fun verticalSplit(): FoldSplit? = fold.verticalSplit(widthDp, heightDp)

    /** 铰链把窗口横向切分的结果（Tabletop） */
    fun horizontalSplit(): FoldSplit? = fold.horizontalSplit(widthDp, heightDp)

    /**
     * 把铰链状态合并到当前 snapshot，返回新 snapshot。
     */
    fun withFold(next: FoldableState): WindowSizeClass2 = from(widthDp, heightDp, fontScale, next)

    /** 旋转 90°：交换宽高；已测得铰链时丢弃折叠状态，由上层重新对齐 */
    fun rotated(): WindowSizeClass2 = from(heightDp, widthDp, fontScale, if (fold.hasMeasuredHinge) FoldableState.None else fold)

    /** 给日志/debug 一个紧凑但足够判别的描述字符串（使用标签而非枚举名） */
    fun describe(): String = buildString {
        // Width and height are rounded to whole dp and joined by ×, followed by the width/height
        // short labels, the aspect label and the orientation label, separated by " · ".
        append(widthDp.roundToInt())
        append("×")
        append(heightDp.roundToInt())
        append("dp · ")
        append(widthClass.shortLabel)
        append("/")
        append(heightClass.shortLabel)
        append(" · ")
        append(aspectBand.label)
        append(" · ")
        append(orientation.label)
        // The posture label appears only when a hinge has been measured or the device is half
        // opened, which keeps plain windows short.
        if (fold.hasMeasuredHinge || fold.isHalfOpened) {
            append(" · ")
            append(fold.posture.label)
        }
        // The 1.01 margin hides scales close to 1; the value is rounded to two decimals, e.g.
        // 1.234 becomes 123.4, rounds to 123, then 1.23.
        if (fontScale > 1.01f) {
            append(" · 字体×")
            append((fontScale * 100).roundToInt() / 100f)
        }
    }

    /**
     * Both factories end in from; of only fixes the fold to None.
     */
    companion object {
        /** 纯函数入口：传入窗口 dp 尺寸、字体缩放与折叠状态，返回完整 snapshot */
        fun from(
            widthDp: Float,
            heightDp: Float,
            fontScale: Float = 1f,
            fold: FoldableState = FoldableState.None,
        ): WindowSizeClass2 {
            // Sanitizing first and normalizing the fold against the sanitized size means every
            // derived class agrees with the stored width and height.
            val safeWidth = sanitizeDimension(widthDp, 360f)
            val safeHeight = sanitizeDimension(heightDp, 640f)
            val safeFont = sanitizeFontScale(fontScale)
            val safeFold = fold.normalized(safeWidth, safeHeight)
            return WindowSizeClass2(
                widthDp = safeWidth,
                heightDp = safeHeight,
                widthClass = WindowWidthClass.fromWidth(safeWidth),
                heightClass = WindowHeightClass.fromHeight(safeHeight),
                aspectBand = AspectRatioBand.fromSize(safeWidth, safeHeight),
                orientation = WindowOrientation.fromSize(safeWidth, safeHeight),
                fontScale = safeFont,
                fold = safeFold,
            )
        }

        /** 便捷入口：不带折叠状态 */
        fun of(widthDp: Float, heightDp: Float, fontScale: Float = 1f): WindowSizeClass2 = from(widthDp, heightDp, fontScale, FoldableState.None)
    }
}
