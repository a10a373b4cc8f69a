/*
 * Describes one bar: label, integer value, optional text and colour (null when unset), and a
 * highlight flag.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.ui.graphics.Color

data class ReportBarItem(
    val label: String,
    val value: Int,
    val valueText: String = "",
    val color: Color? = null,
    val highlight: Boolean = false,
)
