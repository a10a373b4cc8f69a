/*
 * Describes a week grid for a preview, whose course cells may be null.
 */
package com.cyrovio.schedule.compose.widget

/**
 * currentRow defaults to -1 and todayDay defaults to 1 when not given.
 */
data class WidgetPreviewWeek(
    val days: List<List<WidgetPreviewCourse?>>,
    val currentRow: Int = -1,
    val todayDay: Int = 1
)
