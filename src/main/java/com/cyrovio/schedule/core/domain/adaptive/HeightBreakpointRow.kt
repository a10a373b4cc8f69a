/*
 * Plain record pairing a height class with three text labels.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class HeightBreakpointRow(
    val heightClass: WindowHeightClass,
    val rangeLabel: String,
    val verticalBudget: String,
    val note: String,
)
