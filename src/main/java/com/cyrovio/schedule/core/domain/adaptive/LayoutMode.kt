/*
 * Lists the pane arrangements, each tied to its pane count and to its Chinese label and
 * description text for display.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 布局模式：栏数、标签与说明。 */
enum class LayoutMode(val paneCount: PaneCount, val label: String, val description: String) {
    SinglePane(PaneCount.One, "单栏", "列表→详情逐级进入，返回键回列表"),
    ListDetail(PaneCount.Two, "列表-详情", "左侧固定列表，右侧内容随选中更新"),
    ThreePane(PaneCount.Three, "三栏", "左侧列表、中间详情、右侧检查器"),
    EqualSplit(PaneCount.Two, "等分双栏", "两栏等宽，各自独立滚动"),
    StackedSplit(PaneCount.Two, "上下双栏", "上屏内容、下屏控制，跨铰链不放置正文");

    /**
     * True for every mode except SinglePane, including the two-pane EqualSplit and StackedSplit.
     */
    val isMultiPane: Boolean get() = paneCount != PaneCount.One
}
