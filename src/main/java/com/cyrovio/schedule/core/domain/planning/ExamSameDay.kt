/*
 * Represents a plan issue where a candidate course falls on an exam day, and builds a Chinese
 * message naming the exam's date, course and time.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.PeriodTimeline

/**
 * 问题：候选课程与某门考试同天。
 */
data class ExamSameDay(
    override val day: Int,
    override val weeks: List<Int>,
    val examCourseName: String,
    val examDate: String,
    val examStartMinute: Int?,
    val examEndMinute: Int?
) : PlanIssue() {
    override val kind = IssueKind.EXAM_SAME_DAY
    /**
     * The exam's course name serves as the conflicting course, while otherCourseId stays null.
     */
    override val otherCourseName = examCourseName
    override val otherCourseId: String? = null

    override fun describe(): String {
        // Both minutes must be present to print a time range; if either is null, the text reads as
        // time unknown.
        val time = if (examStartMinute != null && examEndMinute != null) {
            "${PeriodTimeline.formatClock(examStartMinute)}-${PeriodTimeline.formatClock(examEndMinute)}"
        } else {
            "时间未知"
        }
        return "$examDate 当天有《$examCourseName》考试（$time），与候选课程同日"
    }
}
