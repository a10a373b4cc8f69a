/*
 * Holds a tile's label and value text, with unit and caption empty and accent Color.Unspecified by
 * default.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.ui.graphics.Color

data class ReportMetricTileData(
    val label: String,
    val value: String,
    val unit: String = "",
    val caption: String = "",
    val accent: Color = Color.Unspecified,
)
