/*
 * Course data used to render widget previews.
 */
package com.cyrovio.schedule.compose.widget

data class WidgetPreviewCourse(
    val name: String,
    val teacher: String = "",
    val location: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val start: Int = 1,
    val end: Int = 2,
    val colorIndex: Int = 0,
    val bigStart: Boolean = true,
) {
    /**
     * Joins the non-blank location, then teacher, with " · "; if both are blank, the result is an
     * empty string.
     */
    val detail: String
        get() = listOfNotNull(location.takeIf { it.isNotBlank() }, teacher.takeIf { it.isNotBlank() }).joinToString(" · ")
}
