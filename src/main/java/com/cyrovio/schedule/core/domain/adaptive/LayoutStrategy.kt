/*
 * Holds one layout decision for a window: pane count, mode, arrangement, pane roles with their
 * widths, navigation, gaps and hinge handling, plus the rationale behind it. Roles and sizing line
 * up by index, so role i takes its width from sizing.widthAt(i); widthFor and explain both depend
 * on that pairing. The companion builds a single-pane strategy from the window alone.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * 可适配布局策略 —— 窗口尺寸 → 布局决策的输出。
 */
data class LayoutStrategy(
    // 环境
    val window: WindowSizeClass2,
    // 形态
    val paneCount: PaneCount,
    val mode: LayoutMode,
    val arrangement: PaneArrangement,
    // 角色 & 尺寸
    val roles: List<PaneRole>,
    val sizing: PaneSizing,
    // 导航
    val navigation: NavigationChrome,
    // 间距 & 铰链
    val gapDp: Float,
    val hingeGapDp: Float,
    val avoidHinge: Boolean,
    // 内容最大宽度
    val maxContentWidthDp: Float,
    // 策略标签 & 理由（可解释）
    val rationale: LayoutRationale,
    val reasons: List<LayoutRationale>,
    val warnings: List<String>,
    // —— UI 便利属性 ——
    /** 上下堆叠模式下的主/辅高度比 */
    val stackedRatio: Float = 0.58f,
    /** 是否显示可拖动分隔把手 */
    val supportsDragHandle: Boolean = false,
    /** 是否居中主内容 */
    val centersContent: Boolean = false,
) {
    val isSinglePane: Boolean get() = paneCount == PaneCount.One
    val isTwoPane: Boolean get() = paneCount == PaneCount.Two
    val isThreePane: Boolean get() = paneCount == PaneCount.Three
    val isStacked: Boolean get() = arrangement == PaneArrangement.Stacked

    /** 主角色（无角色时为 Detail） */
    val primaryRole: PaneRole get() = roles.firstOrNull() ?: PaneRole.Detail

    /** 指定角色在本策略中的宽度（未出现返回 0） */
    fun widthFor(role: PaneRole): Float {
        // Only the first matching index is used, so a role listed twice reports its first width,
        // and a role that is absent gives 0 instead of an error.
        val i = roles.indexOf(role)
        return if (i >= 0) sizing.widthAt(i) else 0f
    }

    /** 指定 pane 索引是否应显示 */
    fun showsPane(index: Int): Boolean = index in roles.indices

    /**
     * 人类可读的布局说明（调试/可解释 UX）。
     */
    fun explain(): String = buildString {
        append(paneCount.label).append(" · ").append(mode.label)
        if (isStacked) append("（").append(arrangement.label).append("）")
        append(" · ").append(navigation.label).append('\n')
        // Each role is printed with its rounded width, and the unit reads as height when the
        // sizing basis is Height; for example, 359.6 prints as 360.
        roles.forEachIndexed { i, role ->
            if (i > 0) append(" + ")
            append(role.label)
            append(" ").append(sizing.widthAt(i).roundToInt())
            append(if (sizing.basis == PaneBasis.Height) "dp 高" else "dp")
        }
        // The hinge line is added only when avoidHinge is true, and the rationale line always
        // comes last.
        if (avoidHinge) append("\n铰链避让 ").append(hingeGapDp.roundToInt()).append("dp")
        append("\n理由：").append(rationale.label)
    }

    /** 可展示给开发者/诊断面板的警告摘要 */
    fun warningsText(): String = warnings.joinToString("；")

    companion object {
        /**
         * 首帧初始化：宽度优先的粗策略（单窗格、无间距）。
         */
        fun placeholder(window: WindowSizeClass2): LayoutStrategy {
            val role = PaneRole.Detail
            // One preferred width equal to the whole window, with a minimum of 1 and no gap, lets
            // the single pane fill the window width.
            val widths = listOf(window.widthDp)
            val sizing = PaneSizing.solve(
                availableWidthDp = window.widthDp,
                preferredWidths = widths,
                minWidths = listOf(1f),
                gapDp = 0f,
            )
            // A width of 411dp gives BottomBar, while exactly 600dp already gives NavigationRail.
            val nav = if (window.widthDp < 600f) NavigationChrome.BottomBar else NavigationChrome.NavigationRail
            return LayoutStrategy(
                window = window,
                paneCount = PaneCount.One,
                mode = LayoutMode.SinglePane,
                arrangement = PaneArrangement.SideBySide,
                roles = listOf(role),
                sizing = sizing,
                navigation = nav,
                gapDp = 0f,
                hingeGapDp = 0f,
                avoidHinge = false,
                maxContentWidthDp = window.contentMaxWidthDp,
                rationale = LayoutRationale.WidthCompact,
                reasons = listOf(LayoutRationale.WidthCompact),
                warnings = emptyList(),
            )
        }
    }
}
