/*
 * Holds the dp paddings and heights, a per-day course cap and a text scale for the
 * today-and-tomorrow layout, compared and copied by value.
 */
package com.cyrovio.schedule.compose.widget

data class AwTodayTomorrowMetrics(
    val horizontalPaddingDp: Int,
    val verticalPaddingDp: Int,
    val headerHeightDp: Int,
    val dayHeaderHeightDp: Int,
    val rowGapDp: Int,
    val rowHeightDp: Int,
    val maxCoursesPerDay: Int,
    val rowCornerRadiusDp: Int,
    val timeColumnWidthDp: Int,
    val textScale: Float,
)
