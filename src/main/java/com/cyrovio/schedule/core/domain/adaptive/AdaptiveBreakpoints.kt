package com.cyrovio.schedule.core.domain.adaptive

/**
 * 自适应布局的中央阈值表。
 */
object AdaptiveBreakpoints {

    /** Compact → Medium 的最小宽度（dp）。 */
    const val MediumWidthDp: Float = 600f

    /** Medium → Expanded 的最小宽度（dp）。 */
    const val ExpandedWidthDp: Float = 840f

    /** 额外扩展（Expanded 内的「超宽」档位）最小宽度（dp）。 */
    const val ExtraExpandedWidthDp: Float = 1_200f

    /** Compact → Medium 的高度（dp）。 */
    const val MediumHeightDp: Float = 480f

    /** Medium → Expanded 的高度（dp）。 */
    const val ExpandedHeightDp: Float = 900f

    /** 回退尺寸：窗口尺寸无效时使用的假设尺寸。 */
    const val FallbackWidthDp: Float = 360f
    /**
     * The fallback size gives a ratio of 360 / 640 = 0.5625, below TallAspect (0.75), so invalid
     * windows classify as Tall.
     */
    const val FallbackHeightDp: Float = 640f

    /** Landscape 与 Wide 的分界宽高比（width / height）。 */
    const val LandscapeAspect: Float = 1.8f

    /** Tall 的上界宽高比（width / height）。 */
    const val TallAspect: Float = 0.75f

    /** Balanced 与 Landscape 的分界宽高比。 */
    const val BalancedAspect: Float = 1.2f

    /** Portrait 与 Balanced 的分界宽高比。 */
    const val PortraitAspect: Float = 1.0f

    /** Expanded 窗口中内容可读的最大宽度（dp）。 */
    const val MaxReadableContentWidthDp: Float = 1_080f

    /** 支持的字体缩放范围。 */
    const val MinFontScale: Float = 0.5f
    const val MaxFontScale: Float = 3.0f

    /** 双窗格模式下允许的最大字体缩放。 */
    const val TwoPaneMaxFontScale: Float = 1.8f

    /** 三窗格模式下允许的最大字体缩放。 */
    const val ThreePaneMaxFontScale: Float = 1.3f

    /** 三窗格所需的最低可用高度（dp）。 */
    const val ThreePaneMinHeightDp: Float = 560f

    /** 共享的阈值滞回量（dp），避免窗口尺寸在边界附近变化时来回切换。 */
    const val WidthHysteresisDp: Float = 24f
    const val HeightHysteresisDp: Float = 16f

    /** 折叠屏铰链的默认厚度（dp）。 */
    const val DefaultHingeThicknessDp: Float = 24f
}
