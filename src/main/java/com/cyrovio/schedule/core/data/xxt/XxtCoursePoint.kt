/*
 * Describes one task point in a course with its identifiers, title, timing strings and pass state.
 */
package com.cyrovio.schedule.core.data.xxt

data class XxtCoursePoint(
    val type: String,
    val jobId: String,
    val objectId: String,
    val title: String,
    val duration: String,
    val playTime: String,
    val isPassed: Boolean,
)
