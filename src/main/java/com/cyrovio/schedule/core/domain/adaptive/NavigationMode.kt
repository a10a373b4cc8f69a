/*
 * Enumerates the system navigation modes, each carrying a display label.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 系统导航模式（手势条 / 三键）。 */
enum class NavigationMode(val label: String) {
    Gesture("手势导航"),
    ThreeButton("三键导航"),
    Unknown("未知")
    ;
}
