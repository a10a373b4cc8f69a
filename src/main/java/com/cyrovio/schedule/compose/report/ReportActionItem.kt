/*
 * Bundles title, detail and tag text with an integer priority that defaults to 0.
 */
package com.cyrovio.schedule.compose.report

data class ReportActionItem(
    val title: String,
    val detail: String,
    val tag: String,
    val priority: Int = 0,
)
