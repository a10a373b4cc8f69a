/*
 * One row of a width-class table with its panes and navigation labels.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class WidthBreakpointRow(
    val widthClass: WindowWidthClass,
    val rangeLabel: String,
    val defaultPanes: Int,
    val navigation: String,
    val examples: String,
)
