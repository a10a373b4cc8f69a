/*
 * Pairs a label and its value text with a display colour.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.ui.graphics.Color

data class ReportLegendItem(val label: String, val value: String, val color: Color)
