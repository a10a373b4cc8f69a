/*
 * Groups a Compose TextMeasurer with seven named colours for widget drawing. Unlike the data
 * classes beside it, it compares by reference.
 */
package com.cyrovio.schedule.compose.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer

class WidgetDrawContext(
    val measurer: TextMeasurer,
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val cardFill: Color,
    val cardStroke: Color,
    val divider: Color,
    val onAccent: Color,
)
