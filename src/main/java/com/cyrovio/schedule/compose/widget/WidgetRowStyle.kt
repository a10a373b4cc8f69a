/*
 * Groups the Float spacing, widths and text sizes for one course row, plus a time-column toggle
 * and a detail mode.
 */
package com.cyrovio.schedule.compose.widget

internal data class WidgetRowStyle(
    val contentPadding: Float,
    val timeColumnWidth: Float,
    val indicatorWidth: Float,
    val indicatorGap: Float,
    val nameSp: Float,
    val detailSp: Float,
    val startSp: Float,
    val endSp: Float,
    val showTimeColumn: Boolean,
    val detailMode: WidgetDetailMode
)
