/*
 * Fixed sizes and paddings for list rows, their leading icon and chevron.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

object DsRowMetric {
    val heightSingle = 58.dp
    val heightTwoLine = 70.dp
    val hPadding = 20.dp
    val hPaddingCompact = 14.dp
    val iconSize = 42.dp
    val iconRadius = 14.dp
    val chevronSize = 10.dp
}
