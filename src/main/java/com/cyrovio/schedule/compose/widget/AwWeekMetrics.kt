/*
 * Holds the dp sizes and a text scale for the week layout, compared and copied by value.
 */
package com.cyrovio.schedule.compose.widget

data class AwWeekMetrics(
    val paddingDp: Int,
    val headerHeightDp: Int,
    val dayHeaderHeightDp: Int,
    val periodLabelWidthDp: Int,
    val textScale: Float,
)
