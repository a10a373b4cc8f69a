/*
 * Reports one teacher teaching this course and another course at once on the same weekday in the
 * listed weeks, as a PlanIssue of kind TEACHER_DOUBLE_BOOK.
 */
package com.cyrovio.schedule.core.domain.planning

/** 教师时间冲突：同一老师同一时段带两门课。 */
data class TeacherDoubleBooking(
    override val day: Int,
    override val weeks: List<Int>,
    val teacher: String,
    val startSection: Int,
    val endSection: Int,
    val otherStartSection: Int,
    val otherEndSection: Int,
    override val otherCourseId: String?,
    override val otherCourseName: String,
    override val relatedRoom: String? = null,
) : PlanIssue() {
    override val kind = IssueKind.TEACHER_DOUBLE_BOOK
    /**
     * Copies the teacher into the shared issue field, so generic issue handling can tell which
     * teacher clashes.
     */
    override val relatedTeacher = teacher
    /**
     * Builds the message from the weekdayLabel, sectionLabel and weeksLabel helpers.
     */
    override fun describe() =
        "教师 $teacher 在${weekdayLabel(day)}${sectionLabel(startSection, endSection)}同时有" +
        "《$otherCourseName》${sectionLabel(otherStartSection, otherEndSection)}（${weeksLabel(weeks)}）"
}
