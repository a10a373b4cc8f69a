/*
 * Bundles a day, a bigStart to bigEnd span, its courses and a conflict flag.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.Course

data class CourseGroup(
    val day: Int,
    val bigStart: Int,
    val bigEnd: Int,
    val courses: List<Course>,
    val isConflict: Boolean
)
