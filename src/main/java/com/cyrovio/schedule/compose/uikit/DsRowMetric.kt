package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

/**
 * Shared row dimensions; the two-line height is 12 dp taller than single.
 */
object DsRowMetric {
    val HeightSingle = 58.dp
    val HeightTwoLine = 70.dp
    val HPadding = 20.dp
    val HPaddingCompact = 14.dp
    val IconSize = 42.dp
    val IconRadius = 14.dp
    val ChevronSize = 10.dp
}
