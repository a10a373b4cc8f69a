/*
 * Holds per-course progress for display; every field defaults to zero or false.
 */
package com.cyrovio.schedule.compose.xxt

data class XxtCourseProgressUi(
    val total: Int = 0,
    val done: Int = 0,
    val percent: Int = 0,
    val partial: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
)
