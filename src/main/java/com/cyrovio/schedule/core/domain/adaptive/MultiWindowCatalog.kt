/*
 * Maps a window state to one fixed row of display rules: rows holds six rows in a set order, and
 * rowFor picks one by index through a priority chain, so reordering rows changes which row each
 * state gets.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 多窗口能力的确定性规则表（基于 [MultiWindowState]）。 */
object MultiWindowCatalog {

    val rows: List<MultiWindowRuleRow> = listOf(
        MultiWindowRuleRow("全屏", "完整", 3, "3s", "宽度足够时三栏"),
        MultiWindowRuleRow("分屏 · 主/副", "紧凑", 2, "4s", "按窗口自身宽度重新分类"),
        MultiWindowRuleRow("自由窗口", "紧凑", 2, "6s", "最小 320×240dp，贴边吸附"),
        MultiWindowRuleRow("画中画", "最小", 1, "5s", "只保留内容与传输控件"),
        MultiWindowRuleRow("失焦", "不变", 3, "10s", "停动画、视频暂停"),
        MultiWindowRuleRow("不可见", "不变", 3, "15s", "最低刷新频率"),
    )

    /** 画中画比例限制 0.4184–2.39，直播/录播 16:9，倒计时 1:1。 */
    val aspectNote: String =
        "画中画宽高比限制 0.4184–2.39；直播/录播优先 16:9，倒计时用 1:1。"

    /** 由当前 [MultiWindowState] 选出应展示的矩阵行。 */
    fun rowFor(state: MultiWindowState): MultiWindowRuleRow = when {
        // Checks run in priority order, so a PiP window always gets rows[3], whatever its
        // visibility or focus flags say.
        state.isPip -> rows[3]
        !state.isVisible -> rows[5]
        !state.isFocused -> rows[4]
        state.isFreeform -> rows[2]
        state.isSplit -> rows[1]
        else -> rows[0]
    }
}
