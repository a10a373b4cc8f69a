package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.Course

/**
 * Single-column entry of a multi-schedule timetable; `isCurrent` marks the
 * current schedule.
 */
internal data class ScheduleColumnData(
    val id: String,
    val name: String,
    val courses: List<Course>,
    val isCurrent: Boolean
)
