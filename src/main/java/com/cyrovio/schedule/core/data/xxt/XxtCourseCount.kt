/*
 * Holds per-course task tallies: total, pending, completed and expired counts.
 */
package com.cyrovio.schedule.core.data.xxt

data class XxtCourseCount(
    val courseName: String,
    val total: Int,
    val pending: Int,
    val completed: Int,
    val expired: Int,
)
