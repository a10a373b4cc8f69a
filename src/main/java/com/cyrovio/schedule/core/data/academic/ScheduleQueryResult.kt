/*
 * Carries a schedule query's entries with their source, term, warnings and error, and offers
 * per-day, per-teacher and per-room views of the entries.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 课表查询结果。
 */
data class ScheduleQueryResult(
    val entries: List<AcademicScheduleEntry> = emptyList(),
    val source: ScheduleQuerySource = ScheduleQuerySource.JwServer,
    val generatedAt: Long = 0L,
    val termCode: String = "",
    val warnings: List<String> = emptyList(),
    val error: String? = null,
) {
    val isEmpty: Boolean get() = entries.isEmpty()
    /**
     * A blank error string counts as no error.
     */
    val hasError: Boolean get() = !error.isNullOrBlank()

    fun ofDay(weekday: Int): List<AcademicScheduleEntry> {
        // Entries of a day are ordered by their first section.
        return entries.filter { it.weekday == weekday }.sortedBy { it.startSection }
    }

    fun ofTeacher(teacher: String): List<AcademicScheduleEntry> {
        return entries.filter { it.teacher == teacher }
    }

    fun ofRoom(room: String): List<AcademicScheduleEntry> {
        return entries.filter { it.room == room }
    }

    /**
     * Counts distinct course codes, so a course with three weekly entries counts once.
     */
    val courseCount: Int get() = entries.map { it.courseCode }.distinct().size
}
