/*
 * Groups the dp sizes, row capacity, course limit, grid flag and text scale that size a courses
 * layout.
 */
package com.cyrovio.schedule.compose.widget

data class AwCoursesMetrics(
    val horizontalPaddingDp: Int,
    val verticalPaddingDp: Int,
    val headerHeightDp: Int,
    val rowGapDp: Int,
    val rowHeightDp: Int,
    val rowCapacity: Int,
    val maxCourses: Int,
    val useGrid: Boolean,
    val indicatorHeightDp: Int,
    val rowCornerRadiusDp: Int,
    val textScale: Float
)
