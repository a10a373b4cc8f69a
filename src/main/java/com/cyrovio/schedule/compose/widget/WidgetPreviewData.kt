/*
 * Holds the content for one widget preview of a given variant, with lists defaulting to empty and
 * the week and assistant sections null when absent.
 */
package com.cyrovio.schedule.compose.widget

data class WidgetPreviewData(
    val variant: AwVariant,
    val title: String,
    val subtitle: String = "",
    val todayCourses: List<WidgetPreviewCourse> = emptyList(),
    val tomorrowCourses: List<WidgetPreviewCourse> = emptyList(),
    val week: WidgetPreviewWeek? = null,
    val assistant: WidgetPreviewAssistant? = null,
    val emptyText: String = "",
    val availableSizes: List<WidgetSize> = emptyList()
)
