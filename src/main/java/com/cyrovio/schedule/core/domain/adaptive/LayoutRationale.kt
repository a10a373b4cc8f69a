/*
 * Lists the reasons a pane layout can be chosen or reduced, each with a display label. They cover
 * width classes, fold posture, user forcing and the limits that cut the pane count.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 平铺选择决策及其原因标签。 */
enum class LayoutRationale(val label: String) {
    WidthCompact("宽度 < 600dp，单栏"),
    WidthMedium("宽度 600–839dp，双栏"),
    WidthExpanded("宽度 ≥ 840dp，可三栏"),
    FoldSideBySide("折叠屏书本态：按铰链左右分栏"),
    FoldTopBottom("折叠屏桌面态：上下分区"),
    FontScaleLimit("字体缩放过大，减少栏数"),
    HeightLimit("窗口高度不足，减少栏数"),
    UserForced("用户强制栏数"),
    PreferenceFallback("强制栏数超出物理宽度，已回退"),
    PipMode("画中画模式，只保留主内容"),
    MultiWindowCap("多窗口下限制栏数"),
    InspectorAvailable("内容支持辅助栏"),
    ContentCannotSplit("内容形态不适合分栏"),
    InsufficientPaneWidth("可用宽度不足以放置最小栏宽");

    /**
     * Five reasons count as fallbacks. Width classes, fold postures, UserForced, PipMode,
     * InspectorAvailable and ContentCannotSplit return false.
     */
    val isFallback: Boolean get() = this == PreferenceFallback ||
        this == InsufficientPaneWidth ||
        this == FontScaleLimit ||
        this == HeightLimit ||
        this == MultiWindowCap
}
