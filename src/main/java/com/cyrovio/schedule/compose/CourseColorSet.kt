/*
 * Bundles four Compose colors for one course: bg, border, text and soft.
 */
package com.cyrovio.schedule.compose

import androidx.compose.ui.graphics.Color

data class CourseColorSet(
    val bg: Color,
    val border: Color,
    val text: Color,
    val soft: Color
)
