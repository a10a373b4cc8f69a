/*
 * Holds a Float width and height for a text area.
 */
package com.cyrovio.schedule.compose.widget

internal data class WidgetTextBox(
    val width: Float,
    val height: Float
)
