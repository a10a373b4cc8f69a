package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.graphics.Color

/**
 * 课程配色：背景、边框、文字与柔和色。
 */
data class DsCourseColor(
    val bg: Color,
    val border: Color,
    val text: Color,
    val soft: Color,
)
