/*
 * Reports that a candidate's section range on a given day overlaps an exam's time span, and
 * exposes the exam as the other course. Blank exam codes and locations become null. The
 * description passes the exam's start and end minutes through PeriodTimeline.formatClock.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.PeriodTimeline

/** 候选课同日与考试区间重叠。 */
data class ExamOverlap(
    override val day: Int,
    override val weeks: List<Int>,
    val examCourseName: String,
    val examCourseCode: String,
    val examDate: String,
    val examStartMinute: Int,
    val examEndMinute: Int,
    val examLocation: String,
    val startSection: Int,
    val endSection: Int
) : PlanIssue() {
    override val kind: IssueKind get() = IssueKind.EXAM_OVERLAP
    override val otherCourseId: String? get() = examCourseCode.ifBlank { null }
    override val otherCourseName: String get() = examCourseName
    override val relatedRoom: String? get() = examLocation.ifBlank { null }
    override fun describe(): String =
        "$examDate ${PeriodTimeline.formatClock(examStartMinute)}-${PeriodTimeline.formatClock(examEndMinute)} " +
            "的《$examCourseName》考试与候选${sectionLabel(startSection, endSection)}时段重叠"
}
