/*
 * Fixed widget size presets, each pairing a grid label with a width and height in dp.
 */
package com.cyrovio.schedule.compose.widget

enum class WidgetSize(val label: String, val widthDp: Int, val heightDp: Int) {
    SMALL("2×2", 160, 160),
    /**
     * MEDIUM doubles SMALL's width; LARGE doubles both sides, giving 320 by 320.
     */
    MEDIUM("4×2", 320, 160),
    LARGE("4×4", 320, 320)
}
