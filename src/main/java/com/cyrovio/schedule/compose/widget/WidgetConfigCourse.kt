/*
 * Describes a course offered in widget configuration; by default its preview holds only the course
 * name.
 */
package com.cyrovio.schedule.compose.widget

data class WidgetConfigCourse(
    val id: String,
    val name: String,
    val teacher: String = "",
    val location: String = "",
    val weekday: Int = 1,
    val timeText: String = "",
    val preview: WidgetPreviewCourse = WidgetPreviewCourse(name),
)
