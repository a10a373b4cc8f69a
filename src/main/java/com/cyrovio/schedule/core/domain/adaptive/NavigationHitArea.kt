package com.cyrovio.schedule.core.domain.adaptive

/** 根据系统导航模式给出建议的内容安全 padding（dp）。 */
data class NavigationHitArea(
    val mode: NavigationMode,
    val bottomReservedDp: Float,
    val sideBackGestureDp: Float,
    val note: String
)
