/*
 * Horizontal text alignment choices for widget text.
 */
package com.cyrovio.schedule.compose.widget

internal enum class WidgetTextAlign {
    Start,
    Center,
    End
}
