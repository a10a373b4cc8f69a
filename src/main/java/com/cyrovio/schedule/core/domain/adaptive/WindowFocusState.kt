/*
 * Focus and visibility states of a window, where isFocused is true only for Focused.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 窗口焦点 / 可见性对渲染的影响。 */
enum class WindowFocusState(val label: String) {
    Focused("前台聚焦"),
    Unfocused("可见但失焦"),
    Hidden("不可见"),
    ;

    val isFocused: Boolean get() = this == Focused
}
