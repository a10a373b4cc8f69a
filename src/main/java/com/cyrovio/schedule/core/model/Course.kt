/*
 * Holds one timetable course with its day, section range and teaching weeks.
 */
package com.cyrovio.schedule.core.model

/** 课表单门课程。 */
data class Course(
    val id: String,
    val name: String,
    val teacher: String,
    val position: String,
    val day: Int,
    val startSection: Int,
    val endSection: Int,
    val colorIndex: Int,
    val remark: String? = null,
    val weeks: List<Int> = emptyList(),
    val term: String? = null,
    val fromAcademicSync: Boolean = false,
) {
    /**
     * The default empty weeks list matches no week, so this returns false.
     */
    fun occursInWeek(week: Int): Boolean = weeks.contains(week)
}
