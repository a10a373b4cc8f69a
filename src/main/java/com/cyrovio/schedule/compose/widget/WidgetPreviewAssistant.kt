/*
 * Holds six preview text fields, each empty by default; count is stored as text.
 */
package com.cyrovio.schedule.compose.widget

data class WidgetPreviewAssistant(
    val activity: String = "",
    val course: String = "",
    val countdown: String = "",
    val detail: String = "",
    val timeRange: String = "",
    val count: String = "",
)
