package com.cyrovio.schedule.compose.stats

import androidx.compose.ui.graphics.Color

/** A labelled slice of minutes with its fill and text colours. */
internal data class StatsPartSegment(
    val label: String,
    val minutes: Int,
    val color: Color,
    val textColor: Color,
)
