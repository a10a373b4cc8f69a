package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.graphics.Color

/**
 * Fixed brand and system hues that stay the same in light and dark mode (status marks, tags).
 * Theme-following colors are in [DsColor].
 */
object DsColors {
    val SystemSuccess = Color(0xFF34C759)
    val SystemElectric = Color(0xFF0A84FF)
    val BrandOrange = Color(0xFFFF9500)
    val Muted = Color(0xFF8E8E93)
}
