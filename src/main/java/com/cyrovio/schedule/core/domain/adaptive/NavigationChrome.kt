/*
 * Lists the navigation shell choices, each with a label and a width; only the two rail variants
 * report occupying horizontal width.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 导航外壳（底部导航 / 侧边导航 / 无导航）。 */
enum class NavigationChrome(val label: String, val widthDp: Float) {
    BottomBar("底部栏", 0f),
    NavigationRail("导航栏", 76f),
    ExtendedNavigationRail("展开式导航栏", 196f),
    Hidden("隐藏", 0f)
    ;

    val occupiesWidth: Boolean
        get() = this == NavigationRail || this == ExtendedNavigationRail
}
