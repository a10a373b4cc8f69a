package com.cyrovio.schedule.compose.search

import androidx.compose.ui.graphics.Color
import com.cyrovio.schedule.compose.uikit.DsBadgeKind

/** 结果类型展示所用的颜色、徽标和图标。 */
data class SearchTypeTone(
    val accent: Color,
    val soft: Color,
    val badge: DsBadgeKind,
    val glyph: SearchGlyph,
)
