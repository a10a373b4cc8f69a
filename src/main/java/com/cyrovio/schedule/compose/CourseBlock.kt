package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.Course

/**
 * 课表中的一个课程块。
 */
data class CourseBlock(
    val name: String,
    val teacher: String,
    val room: String,
    val day: Int,
    val start: Int,
    val end: Int,
    val colorIndex: Int,
    val weeks: List<Int> = emptyList(),
    val raw: Course? = null,
) {
    /**
     * 课程在给定周是否上课；[weeks] 为空时视为每周都有。
     */
    fun occursInWeek(week: Int): Boolean = weeks.isEmpty() || week in weeks
}
