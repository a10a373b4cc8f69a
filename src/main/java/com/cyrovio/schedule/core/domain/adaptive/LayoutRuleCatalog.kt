/*
 * Holds a fixed matrix of layout rules, each tagged with a rule kind, along with notes on forced
 * pane counts. It also turns a strategy's matched reasons into a one-line summary: rowsFor filters
 * the matrix by kind, and summarize reads a LayoutStrategy's reasons and rationale.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 布局规则矩阵数据。 */
object LayoutRuleCatalog {
    /**
     * rowsFor keeps this declaration order.
     */
    val rows: List<LayoutRuleRow> = listOf(
        LayoutRuleRow("宽度 < 600dp", "单栏", "底部栏导航；列表与详情分屏进入", LayoutRuleKind.Width),
        LayoutRuleRow("600 ≤ 宽度 < 840dp", "双栏", "左列表右详情；导航改为侧边 Rail", LayoutRuleKind.Width),
        LayoutRuleRow("宽度 ≥ 840dp 且内容有检查器", "三栏（需开启检查器）", "还需高度 ≥ 560dp、字体 ≤ 1.3×；未开启时停在双栏", LayoutRuleKind.Width),
        LayoutRuleRow("高度 < 480dp", "最多双栏", "横屏手机/分屏只保留核心内容", LayoutRuleKind.Height),
        LayoutRuleRow("高度 < 240dp", "单栏", "低于此高度连顶栏都应收紧", LayoutRuleKind.Height),
        LayoutRuleRow("书本态竖向铰链", "按铰链双栏", "两半宽度取实测值，不跨铰链", LayoutRuleKind.Fold),
        LayoutRuleRow("桌面态横向铰链", "上下双栏", "上屏内容 58%、下屏操作；比例随铰链位置", LayoutRuleKind.Fold),
        LayoutRuleRow("字体 > 1.3×", "最多双栏", "1.8× 以上直接单栏", LayoutRuleKind.Accessibility),
        LayoutRuleRow("多窗口且宽 < 900dp", "最多双栏", "避免分屏里再分栏", LayoutRuleKind.Preference),
        LayoutRuleRow("内容不支持检查器", "最多双栏", "设置/阅读/会话忽略辅助栏请求", LayoutRuleKind.Content),
        LayoutRuleRow("画中画", "单栏 + 隐藏导航", "只保留主内容与必要操作", LayoutRuleKind.Preference),
    )

    val preferenceNotes: List<String> = listOf(
        "强制栏数仍受物理上限约束：放不下时自动回退并给出提示。",
        "强制三栏在书本态折叠屏上会回退为双栏——跨铰链的第三栏会被物理遮住。",
        "强制单栏不会隐藏内容：详情改为逐级进入，返回键回到列表。",
    )

    fun rowsFor(kind: LayoutRuleKind): List<LayoutRuleRow> = rows.filter { it.kind == kind }

    /** 把策略命中的规则原因压成一行可读摘要。 */
    fun summarize(strategy: LayoutStrategy): String {
        // Repeated labels collapse to their first occurrence, so two reasons sharing a label are
        // shown once.
        val labels = strategy.reasons.map { it.label }.distinct()
        return when {
            // With no reasons, the rationale's label is used as the whole summary.
            labels.isEmpty() -> strategy.rationale.label
            else -> labels.joinToString(" + ")
        }
    }
}
