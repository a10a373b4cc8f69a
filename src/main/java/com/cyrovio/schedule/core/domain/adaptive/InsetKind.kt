/*
 * Names the nine sources of insets, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * Inset 的来源种类。
 */
enum class InsetKind(val label: String) {
    StatusBars("状态栏"),
    NavigationBars("导航栏"),
    GestureHandle("手势条"),
    DisplayCutout("刘海/挖孔"),
    Ime("键盘"),
    Hinge("铰链"),
    SystemGestures("系统手势"),
    TappableElement("可点击区域"),
    Waterfall("瀑布屏"),
}
