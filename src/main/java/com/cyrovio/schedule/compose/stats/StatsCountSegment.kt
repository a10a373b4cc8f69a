/*
 * A module-internal value that pairs a labeled count with a Color.
 */
package com.cyrovio.schedule.compose.stats

import androidx.compose.ui.graphics.Color

internal data class StatsCountSegment(
    val label: String,
    val count: Int,
    val color: Color,
)
