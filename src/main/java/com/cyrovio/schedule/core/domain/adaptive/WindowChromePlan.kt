package com.cyrovio.schedule.core.domain.adaptive

/** 窗口下应展示的装饰层级。 */
data class WindowChromePlan(
    val level: ChromeLevel,
    val showTopBar: Boolean,
    val showBottomBar: Boolean,
    val showNavigationRail: Boolean,
    val showFab: Boolean,
    val showLabels: Boolean,
    val dimBackground: Boolean,
    val topBarHeightDp: Float,
    val reason: String,
)
