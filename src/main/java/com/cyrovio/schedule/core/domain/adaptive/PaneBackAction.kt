/*
 * Possible outcomes of one back press, each with a display label.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class PaneBackAction(
    val label: String,
) {
    PoppedWithinPane("弹出详情"),
    CollapsedToSingle("折叠为单栏"),
    FocusedPrimary("焦点回主栏"),
    ExitedApp("退出页面"),
    NoOp("无变化"),
}
