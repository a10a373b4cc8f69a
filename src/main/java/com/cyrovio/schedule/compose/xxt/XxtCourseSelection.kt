/*
 * Process-wide holder that passes a chosen course between screens. `select` records the course as
 * both pending and last, and `consume` takes the pending one.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief

object XxtCourseSelection {
    var pendingCourseId: String = ""
    var pendingCourseName: String = ""
    var lastCourseId: String = ""
    var lastCourseName: String = ""
    var lastBriefs: List<XxtCourseBrief> = emptyList()

    fun select(courseId: String, courseName: String = "") {
        pendingCourseId = courseId
        pendingCourseName = courseName
        lastCourseId = courseId
        lastCourseName = courseName
    }

    fun consume(): Pair<String, String>? {
        // When nothing is pending this falls back to the last selection, so repeated `consume`
        // calls keep returning it.
        val id = pendingCourseId.ifEmpty { lastCourseId }
        val name = pendingCourseName.ifEmpty { lastCourseName }
        pendingCourseId = ""
        pendingCourseName = ""
        return if (id.isEmpty() && name.isEmpty()) null else id to name
    }
}
