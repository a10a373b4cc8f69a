/*
 * Immutable per-course summary of total, completed and pending counts, a fraction, a filter and a
 * raw-progress flag.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseItem

internal data class XxtCourseStat(
    val course: XxtCourseItem,
    val total: Int,
    val completed: Int,
    val pending: Int,
    val fraction: Float,
    val filter: XxtCourseFilter,
    val progressFromRaw: Boolean,
)
