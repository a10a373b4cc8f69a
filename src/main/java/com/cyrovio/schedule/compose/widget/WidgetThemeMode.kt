/*
 * Lists the widget theme choices, each with its display label.
 */
package com.cyrovio.schedule.compose.widget

enum class WidgetThemeMode(val label: String) {
    FollowSystem("跟随系统"),
    Light("浅色"),
    Dark("深色")
}
