/*
 * Gives each pane role a display label, a default minimum width in dp and a preferred share of the
 * total width.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 多栏中某个 pane 的语义角色。
 */
enum class PaneRole(
    val label: String,
    /** 该角色的默认最小宽度（dp） */
    val defaultMinWidthDp: Float,
    /** 占总宽度的偏好比例 */
    val preferredWidthRatio: Float,
) {
    List("列表", defaultMinWidthDp = 260f, preferredWidthRatio = 0.36f),
    Detail("详情", defaultMinWidthDp = 320f, preferredWidthRatio = 0.50f),
    /**
     * Supporting is the only trailing role.
     */
    Supporting("辅助", defaultMinWidthDp = 220f, preferredWidthRatio = 0.22f),
    ;

    /** 是否属于末端辅助 pane */
    val isTrailing: Boolean get() = this == Supporting
}
