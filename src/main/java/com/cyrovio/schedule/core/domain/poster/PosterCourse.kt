/*
 * Holds one course's timetable position (day, section range, weeks) plus display fields for poster
 * drawing, built from a Course through from. The derived properties and the week and overlap
 * checks are computed from those fields on each call, so nothing extra is stored.
 */
package com.cyrovio.schedule.core.domain.poster

import com.cyrovio.schedule.core.model.Course

/** A single scheduled course, normalized for poster rendering. */
data class PosterCourse(
    val id: String,
    val name: String,
    val teacher: String = "",
    val location: String = "",
    val day: Int,
    val startSection: Int,
    val endSection: Int,
    /** Empty means every week. */
    val weeks: Set<Int> = emptySet(),
    val colorIndex: Int = 0,
    val note: String? = null,
    val badge: String? = null,
    /** Optional ARGB accent color. */
    val accent: Int? = null,
) {
    /**
     * Sections are inclusive, so 3..4 gives 2; an end before the start yields 0 instead of a
     * negative span.
     */
    val sectionSpan: Int get() = (endSection - startSection + 1).coerceAtLeast(0)
    /**
     * This checks day values 6 and 7, unlike PosterDateText.isWeekend, which takes a 0-based
     * index.
     */
    val isWeekend: Boolean get() = day == 6 || day == 7
    val displayName: String get() = name.ifBlank { "未命名课程" }

    fun occursIn(week: Int): Boolean = weeks.isEmpty() || week in weeks

    /**
     * Closed-interval test on the same day: sections 1..2 and 2..3 overlap because both include 2.
     * Weeks are not compared.
     */
    fun overlaps(other: PosterCourse): Boolean =
        day == other.day &&
            startSection <= other.endSection &&
            other.startSection <= endSection

    companion object {
        fun from(
            course: Course,
            badge: String? = null,
            accent: Int? = null,
        ): PosterCourse = PosterCourse(
            id = course.id,
            name = course.name,
            teacher = course.teacher,
            location = course.position,
            day = course.day,
            startSection = course.startSection,
            endSection = course.endSection,
            weeks = course.weeks.toSet(),
            colorIndex = course.colorIndex,
            note = course.remark,
            badge = badge,
            accent = accent,
        )
    }
}
