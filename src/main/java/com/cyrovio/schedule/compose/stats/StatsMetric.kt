package com.cyrovio.schedule.compose.stats

import androidx.compose.ui.graphics.Color

/** A labelled figure with an optional unit, caption and accent colour. */
data class StatsMetric(
    val label: String,
    val value: String,
    val unit: String? = null,
    val caption: String? = null,
    val accent: Color? = null,
)
