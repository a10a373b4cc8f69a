/*
 * Lists content shapes with the dp widths needed for two or three panes, inspector support, and a
 * two-pane minimum height that every entry here leaves at its 320dp default.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 内容形态，以及该形态分成两栏 / 三栏所需的最小宽度（dp）。
 */
enum class ContentShape(
    val label: String,
    val twoPaneMinWidthDp: Float,
    val threePaneMinWidthDp: Float,
    val supportsInspector: Boolean,
    /** 两栏时额外要求的最小高度（dp）。 */
    val minHeightForTwoDp: Float = 320f,
) {
    /** 通用列表-详情。 */
    ListDetail("列表-详情", 600f, 840f, supportsInspector = true),

    /** 课表。 */
    Schedule("课表", 640f, 960f, supportsInspector = true),

    /** 设置。 */
    Settings("设置", 600f, 1200f, supportsInspector = false),

    /** 阅读。 */
    Reader("阅读", 720f, 1100f, supportsInspector = false),

    /** 仪表盘。 */
    Dashboard("仪表盘", 700f, 1000f, supportsInspector = true),

    /** 图库。 */
    Gallery("图库", 600f, 900f, supportsInspector = true),

    /** 会话。 */
    Conversation("会话", 600f, 1200f, supportsInspector = false),
    /**
     * The getter below floors the three-pane width at 840dp; each listed value is already higher,
     * so Schedule stays at 960.
     */
    ;

    /**
     * 真正可用的 3-pane 最小宽：`threePaneMinWidthDp` 与 840dp 取更大者。
     */
    val effectiveThreePaneMinWidthDp: Float get() =
        maxOf(threePaneMinWidthDp, 840f)
}
