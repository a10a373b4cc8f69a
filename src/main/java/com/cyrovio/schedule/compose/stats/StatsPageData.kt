package com.cyrovio.schedule.compose.stats

import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.CourseLoadReport
import com.cyrovio.schedule.core.domain.insight.GradeReport
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.domain.insight.WeekLoad
import com.cyrovio.schedule.core.model.Course

/**
 * Where courses share an id, courseIndexById keeps the last one's colour index. Progress is
 * currentWeek over totalWeeks, clamped to 0..1, so week 5 of 20 gives 0.25 and week 25 gives 1.
 */
internal data class StatsPageData(
    val courses: List<Course>,
    val stats: StudyStats,
    val load: CourseLoadReport,
    val attendance: AttendanceStats,
    val grades: GradeReport,
    val currentWeek: Int?,
    val totalWeeks: Int,
    val semesterStart: String?,
) {
    /** Course palette index by id. */
    val courseIndexById = courses.associate { it.id to it.colorIndex }

    /** Load of the current week, or null when no week is current. */
    val weekLoad: WeekLoad?
        get() = currentWeek?.let { stats.week(it) }

    /** Semester progress 0..1, or 0 when no week is current. */
    val progress: Float
        get() = if (currentWeek == null || totalWeeks <= 0) 0f
        else (currentWeek.toFloat() / totalWeeks).coerceIn(0f, 1f)

}
