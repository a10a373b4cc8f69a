/*
 * One labelled, coloured part of a stacked report bar, with its display text.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.ui.graphics.Color

data class ReportStackSegment(
    val label: String,
    val value: Int,
    val valueText: String,
    val color: Color,
)
