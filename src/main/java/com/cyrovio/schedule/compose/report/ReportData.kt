/*
 * Groups the course list, study, load, attendance and grade results and term details into one
 * value, with lookup and progress values computed from those fields on read.
 */
package com.cyrovio.schedule.compose.report

import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.CourseLoadReport
import com.cyrovio.schedule.core.domain.insight.GradeReport
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.model.Course

/** Aggregated inputs for the report. */
data class ReportData(
    val courses: List<Course>,
    val stats: StudyStats,
    val load: CourseLoadReport,
    val attendance: AttendanceStats,
    val grades: GradeReport,
    val currentWeek: Int?,
    val totalWeeks: Int,
    val semesterStart: String?,
    val termLabel: String,
) {
    /**
     * Built once on first read; if two courses share an id, the later course's colour index wins.
     */
    val courseIndexById: Map<String, Int> by lazy { courses.associate { it.id to it.colorIndex } }

    /**
     * Uses only the class count in stats, so it can differ from whether the courses list is empty.
     */
    val hasCourses get() = stats.classCount > 0

    /** Fraction of the term elapsed (0f when the current week or term length is unknown). */
    val progress: Float
        get() {
            val cw = currentWeek ?: return 0f
            if (totalWeeks <= 0) return 0f
            // Example: week 6 of 20 gives 0.3, and week 22 of 20 is clamped to 1f.
            return (cw.toFloat() / totalWeeks).coerceIn(0f, 1f)
        }
}
